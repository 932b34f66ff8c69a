/*
 * Binds load_row: a LinearLayout root with a LoadView and two text views. inflate passes the new
 * root to bind. bind checks loadView, loadDetail and nameText in that order and throws with the
 * first absent id's resource name.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.dralebex.dralebex.R;
import com.dralebex.dralebex.widget.LoadView;

public final class LoadRowBinding {

    private final LinearLayout rootView;

    public final TextView detailView;

    public final LoadView loadView;

    public final TextView titleView;

    private LoadRowBinding(
            LinearLayout rootView,
            TextView detailView,
            LoadView loadView,
            TextView titleView
    ) {
        this.rootView = rootView;
        this.detailView = detailView;
        this.loadView = loadView;
        this.titleView = titleView;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LoadRowBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // parent only shapes layout params. The root is added to it only when attachToParent is
        // true, which needs parent to be non-null.
        View root = inflater.inflate(R.layout.load_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LoadRowBinding bind(
            @NonNull View rootView
    ) {
        int id;

        missingId: {
            id = R.id.loadView;
            LoadView loadView = ViewBindings.findChildViewById(rootView, id);
            if (loadView == null) {
                break missingId;
            }

            id = R.id.loadDetail;
            TextView detailView = ViewBindings.findChildViewById(rootView, id);
            if (detailView == null) {
                break missingId;
            }

            // titleView comes from nameText, an id ConstraintCardBinding also reads; each search
            // stays inside its own root.
            id = R.id.nameText;
            TextView titleView = ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            // A root of any type other than LinearLayout throws ClassCastException here.
            return new LoadRowBinding(
                (LinearLayout) rootView,
                detailView,
                loadView,
                titleView);
        }

        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
