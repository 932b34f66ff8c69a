/*
 * Binds title_row: a RelativeLayout root with one required text view read from rowTitle. inflate
 * passes the new root to bind. bind throws with rowTitle's resource name if that view is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.dralebex.dralebex.R;

public final class TitleRowBinding {

    private final RelativeLayout rootView;

    public final TextView titleView;

    private TitleRowBinding(
            RelativeLayout rootView,
            TextView titleView
    ) {
        this.rootView = rootView;
        this.titleView = titleView;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TitleRowBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // parent sets layout params only. Attaching happens by hand when attachToParent is true,
        // which requires a non-null parent.
        View root = inflater.inflate(R.layout.title_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TitleRowBinding bind(
            @NonNull View rootView
    ) {
        int id;

        missingId: {
            id = R.id.rowTitle;
            TextView titleView = ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            // The root must be a RelativeLayout, or this cast throws ClassCastException.
            return new TitleRowBinding(
                (RelativeLayout) rootView,
                titleView);
        }

        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
