/*
 * Holds the icon and title views of one device row. inflate creates the row under a parent, and
 * bind checks that both views exist before the holder is built.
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
 * Binding for R.layout.item_ble_device: one row of BleDeviceAdapter.
 */
public final class DeviceItemBinding {

    private final View rootView;

    public final ImageView iconView;

    public final TextView titleView;

    private DeviceItemBinding(
            View rootView,
            ImageView iconView,
            TextView titleView
    ) {
        this.rootView = rootView;
        this.iconView = iconView;
        this.titleView = titleView;
    }

    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static DeviceItemBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Passing false keeps the returned view the row itself rather than the parent, while
        // parent still supplies the layout params. The row is added by hand only when
        // attachToParent is true, and parent must then be non-null.
        View root = inflater.inflate(R.layout.item_ble_device, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DeviceItemBinding bind(
            @NonNull View rootView
    ) {
        int id;

        // The icon is checked before the title, so if both are missing the exception names
        // iconView, as in "Missing required view with ID: <package>:id/iconView".
        missingId: {
            id = R.id.iconView;
            ImageView iconView = ViewBindings.findChildViewById(rootView, id);
            if (iconView == null) {
                break missingId;
            }

            id = R.id.titleView;
            TextView titleView = ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            return new DeviceItemBinding(
                rootView,
                iconView,
                titleView);
        }

        // getResourceName turns the stored int id back into its resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
