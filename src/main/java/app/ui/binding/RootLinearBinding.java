/*
 * Wraps the root_linear layout, whose LinearLayout root has no children tracked here, so bind only
 * checks and casts the root.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dralebex.dralebex.R;

public final class RootLinearBinding {

    private final LinearLayout rootView;

    private RootLinearBinding(
            LinearLayout rootView
    ) {
        this.rootView = rootView;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static RootLinearBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        View root = inflater.inflate(R.layout.root_linear, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RootLinearBinding bind(
            @NonNull View rootView
    ) {
        // A null root throws with the message rootView before the cast. A non-LinearLayout root
        // still fails afterwards with ClassCastException.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        return new RootLinearBinding(
            (LinearLayout) rootView);
    }
}
