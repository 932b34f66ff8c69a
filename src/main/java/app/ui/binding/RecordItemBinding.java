/*
 * Holds typed references to the views of one inflated recording row so callers need no
 * findViewById of their own. inflate builds the row from its layout and hands it to bind, which
 * looks up the four required children and fails fast with the name of the first one missing. The
 * resulting instance only keeps the references and exposes the root through getRoot.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.dralebex.dralebex.R;
import com.dralebex.dralebex.widget.ArcProgressView;

/**
 * Binding for R.layout.item_record: one recording row of RecordAdapter.
 */
public final class RecordItemBinding {

    /**
     * Returned by getRoot; the four public fields are children found under it.
     */
    private final View rootView;

    public final ArcProgressView progressButton;

    public final TextView nameText;

    public final TextView dateText;

    public final TextView durationText;

    private RecordItemBinding(
            View rootView,
            ArcProgressView progressButton,
            TextView nameText,
            TextView dateText,
            TextView durationText
    ) {
        this.rootView = rootView;
        this.progressButton = progressButton;
        this.nameText = nameText;
        this.dateText = dateText;
        this.durationText = durationText;
    }

    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static RecordItemBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // The inflater is never told to attach, so parent only supplies layout parameters here;
        // attaching is done by the next step, which needs a non-null parent when attachToParent is
        // true.
        View root = inflater.inflate(R.layout.item_record, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RecordItemBinding bind(
            @NonNull View rootView
    ) {
        // Holds the id of the lookup in progress, so that after a break it names the first missing
        // view in the exception.
        int id;

        // Any null lookup breaks out of this block, skipping the constructor and falling through
        // to the throw below; lookups run in field order, so for a row lacking both nameText and
        // dateText the message names nameText.
        missingId: {
            id = R.id.progressButton;
            ArcProgressView progressButton = ViewBindings.findChildViewById(rootView, id);
            if (progressButton == null) {
                break missingId;
            }

            id = R.id.nameText;
            TextView nameText = ViewBindings.findChildViewById(rootView, id);
            if (nameText == null) {
                break missingId;
            }

            id = R.id.dateText;
            TextView dateText = ViewBindings.findChildViewById(rootView, id);
            if (dateText == null) {
                break missingId;
            }

            id = R.id.durationText;
            TextView durationText = ViewBindings.findChildViewById(rootView, id);
            if (durationText == null) {
                break missingId;
            }

            return new RecordItemBinding(
                rootView,
                progressButton,
                nameText,
                dateText,
                durationText);
        }

        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
