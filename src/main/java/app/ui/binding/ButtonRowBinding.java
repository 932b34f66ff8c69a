/*
 * Binds a row that holds an action button, a single-line text view and a caption, and also picks
 * up optional header views under several hosts' ids. There is only bind, with no inflate or
 * getRoot, so the row's layout is inflated elsewhere. LinearItemBinding is one example: it passes
 * its buttonRow include in here.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.dralebex.dralebex.R;
import com.dralebex.dralebex.widget.SingleLineTextView;

public final class ButtonRowBinding {

    private final LinearLayout rootView;

    public final Button actionButton;

    public final SingleLineTextView lineTextView;

    public final TextView captionView;

    // The back, title and action views differ per host (each compares its own ids), so these are
    // looked up by the host's ids and are null where the host's header lacks them.
    public final View back;

    public final View backButton;

    public final View backView;

    public final View btnBack;

    public final View headerBack;

    public final View ivBack;

    public final TextView ok;

    public final TextView contentLeft;

    public final TextView title;

    public final TextView titleView;

    public final TextView tvTitle;

    public final TextView headTitle;

    /**
     * Only the three required views arrive as arguments, already verified by bind; the rest are
     * fetched below.
     */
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
        // View.findViewById also checks the root itself, so an id set on the row's own root would
        // match here. bind's lookups, in contrast, see only descendants.
        this.back = rootView.findViewById(R.id.back);
        this.backButton = rootView.findViewById(R.id.button_back);
        this.backView = rootView.findViewById(R.id.backImageView);
        this.btnBack = rootView.findViewById(R.id.btn_back);
        this.headerBack = rootView.findViewById(R.id.header_back);
        // ivBack is read from btnBack, while btnBack is read from btn_back, so these two fields
        // come from different ids than their names suggest.
        this.ivBack = rootView.findViewById(R.id.btnBack);
        this.ok = rootView.findViewById(R.id.ok);
        this.contentLeft = rootView.findViewById(R.id.content_left);
        this.title = rootView.findViewById(R.id.title);
        this.titleView = rootView.findViewById(R.id.titleView);
        this.tvTitle = rootView.findViewById(R.id.tvTitle);
        this.headTitle = rootView.findViewById(R.id.headTitle);
    }

    @NonNull
    public static ButtonRowBinding bind(
            @NonNull View rootView
    ) {
        int id;

        // The lookups run actionButton, lineText, caption, in that order. The first absent view
        // ends the block with its id kept for the exception, so a missing caption is reported only
        // when the other two were found.
        missingId: {
            id = R.id.actionButton;
            Button actionButton = ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }

            id = R.id.lineText;
            SingleLineTextView lineTextView = ViewBindings.findChildViewById(rootView, id);
            if (lineTextView == null) {
                break missingId;
            }

            id = R.id.caption;
            TextView captionView = ViewBindings.findChildViewById(rootView, id);
            if (captionView == null) {
                break missingId;
            }

            // The row's root must be a LinearLayout; any other root type throws ClassCastException
            // here.
            return new ButtonRowBinding(
                (LinearLayout) rootView,
                actionButton,
                lineTextView,
                captionView);
        }

        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
