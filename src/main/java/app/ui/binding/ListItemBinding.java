/*
 * Binds the fragment_camera_settings layout to a header wrapped by ButtonRowBinding, two
 * LinearLayout containers and two text views. bind checks them in the order header,
 * content_left_title, content_right_title, item_title_text, item_subtitle_text, and throws naming
 * the first id it cannot find. inflate produces the tree unattached, adds it to the parent only on
 * request and then binds it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.dralebex.dralebex.R;

public final class ListItemBinding {
    private final android.widget.LinearLayout rootView;
    public final ButtonRowBinding header;
    /**
     * These hold the LinearLayouts found under the content_left_title and content_right_title ids,
     * not text views.
     */
    public final android.widget.LinearLayout contentLeft;
    public final android.widget.LinearLayout contentRight;
    public final TextView titleText;
    public final TextView subtitleText;

    private ListItemBinding(android.widget.LinearLayout rootView, ButtonRowBinding header,
            android.widget.LinearLayout contentLeft, android.widget.LinearLayout contentRight,
            TextView titleText, TextView subtitleText) {
        this.rootView = rootView;
        this.header = header;
        this.contentLeft = contentLeft;
        this.contentRight = contentRight;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

    public static ListItemBinding bind(View view) {
        // i always holds the id being looked up. If item_title_text is the first one absent, the
        // message ends in its resource name and item_subtitle_text is never checked.
        int i = R.id.header;
        View headerView = ViewBindings.findChildViewById(view, R.id.header);
        if (headerView != null) {
            ButtonRowBinding header = ButtonRowBinding.bind(headerView);
            i = R.id.content_left_title;
            android.widget.LinearLayout contentLeft = (android.widget.LinearLayout) ViewBindings.findChildViewById(view, R.id.content_left_title);
            if (contentLeft != null) {
                i = R.id.content_right_title;
                android.widget.LinearLayout contentRight = (android.widget.LinearLayout) ViewBindings.findChildViewById(view, R.id.content_right_title);
                if (contentRight != null) {
                    i = R.id.item_title_text;
                    TextView titleText = (TextView) ViewBindings.findChildViewById(view, R.id.item_title_text);
                    if (titleText != null) {
                        i = R.id.item_subtitle_text;
                        TextView subtitleText = (TextView) ViewBindings.findChildViewById(view, R.id.item_subtitle_text);
                        if (subtitleText != null) {
                            // The root must itself be a LinearLayout. A root of another type fails
                            // with ClassCastException after all five lookups succeed.
                            return new ListItemBinding((android.widget.LinearLayout) view, header, contentLeft, contentRight, titleText, subtitleText);
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    public static ListItemBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static ListItemBinding inflate(LayoutInflater layoutInflater, android.view.ViewGroup viewGroup, boolean z) {
        // Only the parent's layout parameters are used here. z decides below whether the view is
        // added, and z set to true needs a non-null viewGroup.
        View inflate = layoutInflater.inflate(R.layout.fragment_camera_settings, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public android.widget.LinearLayout getRootView() {
        return this.rootView;
    }
}
