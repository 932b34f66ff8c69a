package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.dralebex.dralebex.R;
import com.dralebex.dralebex.widget.SingleLineTextView;

/**
 * Binds the row that LinearItemBinding finds under R.id.buttonRow, so these lookups search only
 * that subtree.
 */
public final class ButtonRowBinding {

    private final LinearLayout rootView;

    public final Button actionButton;

    public final SingleLineTextView lineTextView;

    public final TextView captionView;

    private ButtonRowBinding(
            LinearLayout rootView,
            Button actionButton,
            SingleLineTextView lineTextView,
            TextView captionView
    ) {
        this.rootView = rootView;
        this.actionButton = actionButton;
        this.lineTextView = lineTextView;
        this.captionView = captionView;
    }

    @NonNull
    public static ButtonRowBinding bind(
            @NonNull View rootView
    ) {
        int id;

        missingId: {
            id = R.id.actionButton;
            Button actionButton = ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }

            id = R.id.lineText;
            // The view under lineText must be a SingleLineTextView; a plain TextView there throws
            // ClassCastException.
            SingleLineTextView lineTextView = ViewBindings.findChildViewById(rootView, id);
            if (lineTextView == null) {
                break missingId;
            }

            id = R.id.caption;
            TextView captionView = ViewBindings.findChildViewById(rootView, id);
            if (captionView == null) {
                break missingId;
            }

            return new ButtonRowBinding(
                (LinearLayout) rootView,
                actionButton,
                lineTextView,
                captionView);
        }

        // This message names the inner missing id, such as caption, not buttonRow.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
