/*
 * Binds relative_row: a RelativeLayout root holding left and right LinearLayouts and a label.
 * inflate hands the new root to bind. bind checks the three children in order and builds the
 * binding, or throws naming the first absent one.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.dralebex.dralebex.R;

public final class RelativeRowBinding {

    private final RelativeLayout rootView;

    public final TextView labelView;

    public final LinearLayout leftLayout;

    public final LinearLayout rightLayout;

    private RelativeRowBinding(
            RelativeLayout rootView,
            TextView labelView,
            LinearLayout leftLayout,
            LinearLayout rightLayout
    ) {
        this.rootView = rootView;
        this.labelView = labelView;
        this.leftLayout = leftLayout;
        this.rightLayout = rightLayout;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static RelativeRowBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // parent gives layout params only. The root is added when attachToParent is true, and then
        // parent must not be null.
        View root = inflater.inflate(R.layout.relative_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RelativeRowBinding bind(
            @NonNull View rootView
    ) {
        int id;

        // The left layout is checked before the right one and the label. If leftLayout and label
        // are both absent, the message names leftLayout and label is never searched.
        missingId: {
            id = R.id.leftLayout;
            LinearLayout leftLayout = ViewBindings.findChildViewById(rootView, id);
            if (leftLayout == null) {
                break missingId;
            }

            id = R.id.rightLayout;
            LinearLayout rightLayout = ViewBindings.findChildViewById(rootView, id);
            if (rightLayout == null) {
                break missingId;
            }

            id = R.id.label;
            TextView labelView = ViewBindings.findChildViewById(rootView, id);
            if (labelView == null) {
                break missingId;
            }

            // A root other than a RelativeLayout throws ClassCastException here.
            return new RelativeRowBinding(
                (RelativeLayout) rootView,
                labelView,
                leftLayout,
                rightLayout);
        }

        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
