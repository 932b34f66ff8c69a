/*
 * Binds the include_circle_pipple_layout tree to an object that holds six required children; one
 * of them, header, is stored wrapped by ButtonRowBinding. bind walks the ids in a fixed order,
 * stops at the first one that is absent and throws naming it. inflate builds the tree without
 * attaching it, optionally adds it to the parent, and then calls bind. Every field that holds a
 * view comes from a successful lookup, so none of them is null in a returned instance.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.dralebex.dralebex.R;
import com.dralebex.dralebex.widget.CirclePippleLineView;

public final class CirclePippleBinding {
    private final RelativeLayout rootView;
    public final Button actionButton;
    public final FrameLayout frameContainer;
    public final ButtonRowBinding header;
    public final CirclePippleLineView pippleLineView;
    public final TextView subtitleText;
    public final TextView titleText;

    private CirclePippleBinding(RelativeLayout rootView, Button actionButton, FrameLayout frameContainer,
            ButtonRowBinding header, CirclePippleLineView pippleLineView,
            TextView subtitleText, TextView titleText) {
        this.rootView = rootView;
        this.actionButton = actionButton;
        this.frameContainer = frameContainer;
        this.header = header;
        this.pippleLineView = pippleLineView;
        this.subtitleText = subtitleText;
        this.titleText = titleText;
    }

    public static CirclePippleBinding bind(View view) {
        // i is used only to build the error message, and each lookup passes its id directly. When
        // adding a view, both the assignment and the lookup must name the same id.
        int i = R.id.pipple_action_button;
        Button actionButton = (Button) ViewBindings.findChildViewById(view, R.id.pipple_action_button);
        if (actionButton != null) {
            i = R.id.frame_container;
            FrameLayout frameLayout = (FrameLayout) ViewBindings.findChildViewById(view, R.id.frame_container);
            if (frameLayout != null) {
                i = R.id.header;
                // Looked up as a plain View because only its wrapper is stored. The wrapping
                // happens before the remaining lookups, so the header is bound even if a later
                // view turns out to be missing.
                View header = ViewBindings.findChildViewById(view, R.id.header);
                if (header != null) {
                    ButtonRowBinding buttonRowBinding = ButtonRowBinding.bind(header);
                    i = R.id.pipple_line_view;
                    CirclePippleLineView pippleLineView = (CirclePippleLineView) ViewBindings.findChildViewById(view, R.id.pipple_line_view);
                    if (pippleLineView != null) {
                        i = R.id.pipple_subtitle_text;
                        TextView subtitleText = (TextView) ViewBindings.findChildViewById(view, R.id.pipple_subtitle_text);
                        if (subtitleText != null) {
                            i = R.id.pipple_title_text;
                            TextView titleText = (TextView) ViewBindings.findChildViewById(view, R.id.pipple_title_text);
                            if (titleText != null) {
                                // This is the only point where the root's type is checked. A root
                                // that is not a RelativeLayout fails here with ClassCastException,
                                // after all lookups have succeeded.
                                return new CirclePippleBinding((RelativeLayout) view, actionButton, frameLayout, buttonRowBinding,
                                        pippleLineView, subtitleText, titleText);
                            }
                        }
                    }
                }
            }
        }
        // Resolves the id recorded in i. For example, it gives the subtitle id when
        // pipple_subtitle_text was the first view not found.
        String resourceName = view.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    public static CirclePippleBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static CirclePippleBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean addToParent) {
        // The parent only supplies layout parameters; whether the view is added is decided by the
        // check below.
        View inflate = layoutInflater.inflate(R.layout.include_circle_pipple_layout, viewGroup, false);
        if (addToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public RelativeLayout getRootView() {
        return this.rootView;
    }
}
