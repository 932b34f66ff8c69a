/*
 * Wraps the offline screen's layout and exposes its single text view. inflate builds the tree, and
 * bind fails at once if the text view is absent.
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

/**
 * Binding for R.layout.fragment_device_offline: DeviceOfflineFragment.
 */
public final class DeviceOfflineBinding {

    private final View rootView;

    public final TextView infoText;

    private DeviceOfflineBinding(
            View rootView,
            TextView infoText
    ) {
        this.rootView = rootView;
        this.infoText = infoText;
    }

    @NonNull
    public View getRoot() {
        // Returns the view given to bind; after inflate, this is the layout's root, not the
        // parent.
        return rootView;
    }

    @NonNull
    public static DeviceOfflineBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Passing false keeps the returned root the inflated layout. With attachToParent true, the
        // layout is then added to parent, which must be non-null.
        View root = inflater.inflate(R.layout.fragment_device_offline, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DeviceOfflineBinding bind(
            @NonNull View rootView
    ) {
        int id;

        // With one required view, the block has one exit. A null lookup leaves id at infoText for
        // the message below.
        missingId: {
            id = R.id.infoText;
            TextView infoText = ViewBindings.findChildViewById(rootView, id);
            if (infoText == null) {
                break missingId;
            }

            return new DeviceOfflineBinding(
                rootView,
                infoText);
        }

        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
