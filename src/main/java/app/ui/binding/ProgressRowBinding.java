/*
 * Binds progress_row: a LinearLayout root with an icon, a ProgressBar and two text views. inflate
 * creates the layout and passes its root to bind. bind verifies each child and builds the binding,
 * or throws with the first absent id's resource name.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.dralebex.dralebex.R;

public final class ProgressRowBinding {

    private final LinearLayout rootView;

    public final TextView detailView;

    public final ImageView iconView;

    public final ProgressBar progressBar;

    public final TextView titleView;

    private ProgressRowBinding(
            LinearLayout rootView,
            TextView detailView,
            ImageView iconView,
            ProgressBar progressBar,
            TextView titleView
    ) {
        this.rootView = rootView;
        this.detailView = detailView;
        this.iconView = iconView;
        this.progressBar = progressBar;
        this.titleView = titleView;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ProgressRowBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // parent is used for layout params only. The root is attached by hand when attachToParent
        // is true, which requires a non-null parent.
        View root = inflater.inflate(R.layout.progress_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ProgressRowBinding bind(
            @NonNull View rootView
    ) {
        int id;

        missingId: {
            // The order icon, progressBar, detailView, progressTitle fixes which id is reported.
            // With both progressBar and progressTitle absent, the message names progressBar.
            id = R.id.icon;
            ImageView iconView = ViewBindings.findChildViewById(rootView, id);
            if (iconView == null) {
                break missingId;
            }

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.detailView;
            TextView detailView = ViewBindings.findChildViewById(rootView, id);
            if (detailView == null) {
                break missingId;
            }

            // titleView is read from progressTitle, while detailView uses an id of the same name.
            id = R.id.progressTitle;
            TextView titleView = ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            // The root must be a LinearLayout, or the cast throws ClassCastException.
            return new ProgressRowBinding(
                (LinearLayout) rootView,
                detailView,
                iconView,
                progressBar,
                titleView);
        }

        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
