/*
 * Binds linear_item: a LinearLayout root that also serves as the content layout, a nested button
 * row, an icon and two texts. bind finds the buttonRow include first and hands it to
 * ButtonRowBinding.bind. As a result, failures inside that row surface before this layout's own
 * views are checked. The finished binding exposes the row's own binding as buttonRow.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.dralebex.dralebex.R;

public final class LinearItemBinding {

    private final LinearLayout rootView;

    public final ButtonRowBinding buttonRow;

    public final LinearLayout contentLayout;

    public final ImageView iconView;

    public final TextView subtitleView;

    public final TextView titleView;

    private LinearItemBinding(
            LinearLayout rootView,
            ButtonRowBinding buttonRow,
            LinearLayout contentLayout,
            ImageView iconView,
            TextView subtitleView,
            TextView titleView
    ) {
        this.rootView = rootView;
        this.buttonRow = buttonRow;
        this.contentLayout = contentLayout;
        this.iconView = iconView;
        this.subtitleView = subtitleView;
        this.titleView = titleView;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LinearItemBinding inflate(
            @NonNull LayoutInflater inflater
    ) {
        // With no parent, the root gets no container layout params until it is added somewhere.
        return inflateWithParent(inflater, null, false);
    }

    @NonNull
    public static LinearItemBinding inflateWithParent(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // parent is passed only for layout params. The root is added by hand when attachToParent
        // is true, and that needs a non-null parent.
        View root = inflater.inflate(R.layout.linear_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LinearItemBinding bind(
            @NonNull View rootView
    ) {
        // id holds the most recent lookup's id, so the exception can name whichever view was
        // absent.
        int id;

        // The root view itself also serves as the content layout.
        LinearLayout contentLayout = (LinearLayout) rootView;

        missingId: {
            // The include is fetched as a plain View because ButtonRowBinding.bind checks its
            // children itself. If that call throws, the message names an id from the row, such as
            // actionButton, not one of this layout's.
            id = R.id.buttonRow;
            View buttonRowView = ViewBindings.findChildViewById(rootView, id);
            if (buttonRowView == null) {
                break missingId;
            }

            ButtonRowBinding buttonRow = ButtonRowBinding.bind(buttonRowView);

            id = R.id.iconView;
            ImageView iconView = ViewBindings.findChildViewById(rootView, id);
            if (iconView == null) {
                break missingId;
            }

            id = R.id.subtitleView;
            TextView subtitleView = ViewBindings.findChildViewById(rootView, id);
            if (subtitleView == null) {
                break missingId;
            }

            id = R.id.titleView;
            TextView titleView = ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            // contentLayout and the root are the same object, so a change made through either
            // field affects one view.
            return new LinearItemBinding(
                (LinearLayout) rootView,
                buttonRow,
                contentLayout,
                iconView,
                subtitleView,
                titleView);
        }

        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
