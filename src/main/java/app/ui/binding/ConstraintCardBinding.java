/*
 * Binds the constraint_card layout: a CardView root with two Barriers, a ConstraintLayout, a
 * LinearLayout row and twelve text views. Five order fields are also fetched without checks.
 * inflate builds the layout and hands its root to bind. bind looks up the sixteen required views
 * in a fixed order and stops at the first absent one to throw with its resource name. Otherwise it
 * passes them to the private constructor, which adds the five optional lookups.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.dralebex.dralebex.R;

public final class ConstraintCardBinding {

    private final CardView rootView;

    /**
     * Barrier is a ConstraintLayout helper view, so it is found by id like any other child, and
     * bind fails if it is absent.
     */
    public final Barrier endBarrier;

    public final ConstraintLayout contentLayout;

    public final TextView eighthTextView;

    public final TextView eleventhTextView;

    public final TextView fifthTextView;

    public final TextView firstTextView;

    public final TextView fourthTextView;

    public final TextView ninthTextView;

    public final LinearLayout rowLayout;

    public final TextView secondTextView;

    public final TextView seventhTextView;

    public final TextView sixthTextView;

    public final Barrier startBarrier;

    public final TextView tenthTextView;

    public final TextView thirdTextView;

    public final TextView twelfthTextView;

    // The order values OrderActivity fills in.
    public final TextView tvAmount;

    public final TextView tvOrderNo;

    public final TextView tvState;

    public final TextView tvGoodsInfo;

    public final TextView tvPayWay;

    /**
     * The parameters follow a different order from bind's lookups. All twelve text views share one
     * type, so a swapped argument would compile yet attach the wrong view; any change must be
     * checked position by position.
     */
    private ConstraintCardBinding(
            CardView rootView,
            Barrier endBarrier,
            ConstraintLayout contentLayout,
            TextView eighthTextView,
            TextView eleventhTextView,
            TextView fifthTextView,
            TextView firstTextView,
            TextView fourthTextView,
            TextView ninthTextView,
            LinearLayout rowLayout,
            TextView secondTextView,
            TextView seventhTextView,
            TextView sixthTextView,
            Barrier startBarrier,
            TextView tenthTextView,
            TextView thirdTextView,
            TextView twelfthTextView
    ) {
        this.rootView = rootView;
        this.endBarrier = endBarrier;
        this.contentLayout = contentLayout;
        this.eighthTextView = eighthTextView;
        this.eleventhTextView = eleventhTextView;
        this.fifthTextView = fifthTextView;
        this.firstTextView = firstTextView;
        this.fourthTextView = fourthTextView;
        this.ninthTextView = ninthTextView;
        this.rowLayout = rowLayout;
        this.secondTextView = secondTextView;
        this.seventhTextView = seventhTextView;
        this.sixthTextView = sixthTextView;
        this.startBarrier = startBarrier;
        this.tenthTextView = tenthTextView;
        this.thirdTextView = thirdTextView;
        this.twelfthTextView = twelfthTextView;
        // These use View.findViewById, which returns null for an absent id and can match the root
        // itself. Nothing checks them, so code that reads them must allow for null.
        this.tvAmount = rootView.findViewById(R.id.tvAmount);
        this.tvOrderNo = rootView.findViewById(R.id.tvOrderNo);
        this.tvState = rootView.findViewById(R.id.tvState);
        this.tvGoodsInfo = rootView.findViewById(R.id.tvGoodsInfo);
        this.tvPayWay = rootView.findViewById(R.id.tvPayWay);
    }

    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ConstraintCardBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // parent supplies only layout params here. The root joins it only when attachToParent is
        // true, which then requires a non-null parent.
        View root = inflater.inflate(R.layout.constraint_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ConstraintCardBinding bind(
            @NonNull View rootView
    ) {
        int id;

        // The checks run start_barrier, end_barrier, contentLayout, row, then first_text through
        // eleventh_text, then nameText. If first_text and ninth_text are both absent, the message
        // names first_text alone, because the search stops there.
        missingId: {
            id = R.id.start_barrier;
            Barrier startBarrier = ViewBindings.findChildViewById(rootView, id);
            if (startBarrier == null) {
                break missingId;
            }

            id = R.id.end_barrier;
            Barrier endBarrier = ViewBindings.findChildViewById(rootView, id);
            if (endBarrier == null) {
                break missingId;
            }

            id = R.id.contentLayout;
            ConstraintLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
            if (contentLayout == null) {
                break missingId;
            }

            id = R.id.row;
            LinearLayout rowLayout = ViewBindings.findChildViewById(rootView, id);
            if (rowLayout == null) {
                break missingId;
            }

            id = R.id.first_text;
            TextView firstTextView = ViewBindings.findChildViewById(rootView, id);
            if (firstTextView == null) {
                break missingId;
            }

            id = R.id.second_text;
            TextView secondTextView = ViewBindings.findChildViewById(rootView, id);
            if (secondTextView == null) {
                break missingId;
            }

            id = R.id.third_text;
            TextView thirdTextView = ViewBindings.findChildViewById(rootView, id);
            if (thirdTextView == null) {
                break missingId;
            }

            id = R.id.fourth_text;
            TextView fourthTextView = ViewBindings.findChildViewById(rootView, id);
            if (fourthTextView == null) {
                break missingId;
            }

            id = R.id.fifth_text;
            TextView fifthTextView = ViewBindings.findChildViewById(rootView, id);
            if (fifthTextView == null) {
                break missingId;
            }

            id = R.id.sixth_text;
            TextView sixthTextView = ViewBindings.findChildViewById(rootView, id);
            if (sixthTextView == null) {
                break missingId;
            }

            id = R.id.seventh_text;
            TextView seventhTextView = ViewBindings.findChildViewById(rootView, id);
            if (seventhTextView == null) {
                break missingId;
            }

            id = R.id.eighth_text;
            TextView eighthTextView = ViewBindings.findChildViewById(rootView, id);
            if (eighthTextView == null) {
                break missingId;
            }

            id = R.id.ninth_text;
            TextView ninthTextView = ViewBindings.findChildViewById(rootView, id);
            if (ninthTextView == null) {
                break missingId;
            }

            id = R.id.tenth_text;
            TextView tenthTextView = ViewBindings.findChildViewById(rootView, id);
            if (tenthTextView == null) {
                break missingId;
            }

            id = R.id.eleventh_text;
            TextView eleventhTextView = ViewBindings.findChildViewById(rootView, id);
            if (eleventhTextView == null) {
                break missingId;
            }

            // twelfthTextView is read from nameText, not from a numbered id. LoadRowBinding reads
            // the same id as its title, and each lookup is confined to its own root.
            id = R.id.nameText;
            TextView twelfthTextView = ViewBindings.findChildViewById(rootView, id);
            if (twelfthTextView == null) {
                break missingId;
            }

            // The arguments follow the constructor's order, not the lookup order. For instance,
            // endBarrier comes before startBarrier here even though startBarrier was found first.
            return new ConstraintCardBinding(
                (CardView) rootView,
                endBarrier,
                contentLayout,
                eighthTextView,
                eleventhTextView,
                fifthTextView,
                firstTextView,
                fourthTextView,
                ninthTextView,
                rowLayout,
                secondTextView,
                seventhTextView,
                sixthTextView,
                startBarrier,
                tenthTextView,
                thirdTextView,
                twelfthTextView);
        }

        // Reached only after a break, with id naming the first view that was not found.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
