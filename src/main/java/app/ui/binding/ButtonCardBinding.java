/*
 * Wraps the include_action_button_card_centered layout in an object that holds its four required
 * child views. inflate turns the layout into a view tree, bind looks up each child by id and fails
 * fast if any is absent, and the private constructor stores the results in final fields. Callers
 * either inflate a fresh tree or bind an existing root. Either way, every public field is non-null
 * once an instance exists.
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

public final class ButtonCardBinding {
    private final FrameLayout rootView;
    public final Button actionButton;
    public final TextView detailText;
    public final SingleLineTextView labelText;
    public final LinearLayout footerLayout;

    private ButtonCardBinding(FrameLayout rootView, Button actionButton,
            SingleLineTextView labelText, TextView detailText,
            LinearLayout footerLayout) {
        this.rootView = rootView;
        this.actionButton = actionButton;
        this.labelText = labelText;
        this.detailText = detailText;
        this.footerLayout = footerLayout;
    }

    public static ButtonCardBinding bind(View root) {
        // Holds the id of the lookup in progress, so when the chain breaks the exception names
        // that view. For example, with label_text absent the chain stops at the second step and
        // the message ends in label_text's resource name.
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
                        return new ButtonCardBinding((FrameLayout) root, actionButton, labelText, detailText, footerLayout);
                    }
                }
            }
        }
        // Reached only when a lookup returned null. A NullPointerException is thrown even though
        // nothing was dereferenced, and getResourceName gives a package:id/entry string.
        throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
    }

    public static ButtonCardBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ButtonCardBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        // Passing parent with attachToRoot false lets the inflater take layout parameters from the
        // parent without adding the view. Attaching is done by hand below, so attach set to true
        // needs a non-null parent.
        View root = inflater.inflate(R.layout.include_action_button_card_centered, parent, false);

        if (attach) {
            parent.addView(root);
        }

        return bind(root);
    }

    public FrameLayout getRootView() {
        return this.rootView;
    }
}
