/*
 * Binds one selectable row: check icon, title and divider. inflate builds the row, and bind checks
 * the three views in order, throwing for the first one absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.dralebex.dralebex.R;

/**
 * Binding for R.layout.item_selectable: one row of SelectableListAdapter.
 */
public final class ItemBinding2 {

    private final View rootView;

    /**
     * Typed as ImageView, so the layout's check mark must be an ImageView or a subclass, or the
     * cast at lookup fails.
     */
    public final ImageView checkView;

    public final TextView titleView;

    /**
     * Held as a plain View, so any view type can serve as the divider.
     */
    public final View dividerView;

    private ItemBinding2(
            View rootView,
            ImageView checkView,
            TextView titleView,
            View dividerView
    ) {
        this.rootView = rootView;
        this.checkView = checkView;
        this.titleView = titleView;
        this.dividerView = dividerView;
    }

    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemBinding2 inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Unattached inflation returns the row itself. When attachToParent is true, parent must be
        // non-null for addView.
        View root = inflater.inflate(R.layout.item_selectable, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemBinding2 bind(
            @NonNull View rootView
    ) {
        int id;

        // A row with the check and title but no divider breaks at the last step, and the message
        // names dividerView.
        missingId: {
            id = R.id.checkView;
            ImageView checkView = ViewBindings.findChildViewById(rootView, id);
            if (checkView == null) {
                break missingId;
            }

            id = R.id.titleView;
            TextView titleView = ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            id = R.id.dividerView;
            View dividerView = ViewBindings.findChildViewById(rootView, id);
            if (dividerView == null) {
                break missingId;
            }

            return new ItemBinding2(
                rootView,
                checkView,
                titleView,
                dividerView);
        }

        // getResourceName turns the int id left by the failing step into its full resource name
        // for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
