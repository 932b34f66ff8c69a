/*
 * Binds the settings_mirror_activity layout to a RecyclerView and two text views, checked in that
 * order. bind throws naming the first id not found, and inflate builds the tree, optionally
 * attaches it and calls bind. Only the three-argument inflate exists here, so callers pass a
 * parent, or null with attachToParent false.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.dralebex.dralebex.R;

public final class RecyclerTextBinding {
    private final LinearLayout rootView;
    public final TextView subtitleText;
    public final TextView titleText;
    public final RecyclerView recyclerView;

    private RecyclerTextBinding(LinearLayout rootView, RecyclerView recyclerView,
            TextView titleText, TextView subtitleText) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

    public static RecyclerTextBinding bind(View view) {
        // i moves with each lookup. If title_text is the first missing view, the message names
        // title_text and subtitle_text is not checked.
        int i = R.id.recycler_view;
        RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(view, R.id.recycler_view);
        if (recyclerView != null) {
            i = R.id.title_text;
            TextView titleText = (TextView) ViewBindings.findChildViewById(view, R.id.title_text);
            if (titleText != null) {
                i = R.id.subtitle_text;
                TextView subtitleText = (TextView) ViewBindings.findChildViewById(view, R.id.subtitle_text);
                if (subtitleText != null) {
                    // The root must be a LinearLayout, or this cast throws ClassCastException
                    // after all three views are found.
                    return new RecyclerTextBinding((LinearLayout) view, recyclerView, titleText, subtitleText);
                }
            }
        }
        String errorMessage = "Missing required view with ID: ";
        String resourceName = view.getResources().getResourceName(i);
        throw new NullPointerException(errorMessage.concat(resourceName));
    }

    public static RecyclerTextBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached. Attaching below needs a non-null parent.
        View view = inflater.inflate(R.layout.settings_mirror_activity, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public LinearLayout getRootView() {
        return this.rootView;
    }
}
