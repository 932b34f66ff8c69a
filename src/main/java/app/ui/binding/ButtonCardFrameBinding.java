/*
 * Binds the settings_item_fragment layout to an object that exposes its root twice, as rootView
 * and contentFrame, plus four required children. bind casts the root, looks the children up one by
 * one, and throws naming the first missing id. inflate builds the tree, optionally adds it to a
 * parent, then delegates to bind. contentFrame and rootView point at the same FrameLayout, so a
 * change made through either affects the one view.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.dralebex.dralebex.R;
import com.dralebex.dralebex.widget.SingleLineTextView;

public final class ButtonCardFrameBinding {
    private final FrameLayout rootView;
    public final Button actionButton;
    public final TextView detailText;
    public final SingleLineTextView labelText;
    public final LinearLayout footerLayout;
    public final FrameLayout contentFrame;

    private ButtonCardFrameBinding(FrameLayout rootView, FrameLayout contentFrame,
            Button actionButton, SingleLineTextView labelText,
            TextView detailText, LinearLayout footerLayout) {
        this.rootView = rootView;
        this.contentFrame = contentFrame;
        this.actionButton = actionButton;
        this.labelText = labelText;
        this.detailText = detailText;
        this.footerLayout = footerLayout;
    }

    public static ButtonCardFrameBinding bind(View root) {
        // The root view doubles as the content frame
        FrameLayout contentFrame = (FrameLayout) root;
        // Tracks the id under lookup so the thrown message names the first child that was not
        // found.
        int id;
        id = R.id.action_button;
        Button actionButton = (Button) ViewBindings.findChildViewById(root, id);
        if (actionButton != null) {
            id = R.id.label_text;
            SingleLineTextView labelText = (SingleLineTextView) ViewBindings.findChildViewById(root, id);
            if (labelText != null) {
                id = R.id.detail_text;
                TextView detailText = (TextView) ViewBindings.findChildViewById(root, id);
                if (detailText != null) {
                    id = R.id.footer_layout;
                    LinearLayout footerLayout = (LinearLayout) ViewBindings.findChildViewById(root, id);
                    if (footerLayout != null) {
                        return new ButtonCardFrameBinding((FrameLayout) root, contentFrame,
                                actionButton, labelText, detailText, footerLayout);
                    }
                }
            }
        }
        // Only reached after some lookup returned null. The message carries the full resource name
        // of that id.
        throw new NullPointerException("Missing required view with ID: "
                .concat(root.getResources().getResourceName(id)));
    }

    public static ButtonCardFrameBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ButtonCardFrameBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        // The parent serves only for layout parameters here. Attaching happens below, and attach
        // set to true with a null parent fails at addView.
        View root = inflater.inflate(R.layout.settings_item_fragment, parent, false);

        if (attach) {
            parent.addView(root);
        }

        return bind(root);
    }

    public FrameLayout getRootView() {
        return this.rootView;
    }
}
