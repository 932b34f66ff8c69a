/*
 * Binds the settings_main_activity_alt layout to two required children: a FragmentContainerView
 * and a header wrapped by ButtonRowBinding. inflate creates the tree unattached, optionally adds
 * it to the parent and calls bind. It differs from FragmentHostBinding only in the layout it
 * inflates and in having no getRoot.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBindings;

import com.dralebex.dralebex.R;

public final class FragmentHostAltBinding {
    private final LinearLayout rootView;
    public final ButtonRowBinding header;
    public final FragmentContainerView fragmentContainer;

    private FragmentHostAltBinding(LinearLayout rootView, ButtonRowBinding header,
            FragmentContainerView fragmentContainer) {
        this.rootView = rootView;
        this.header = header;
        this.fragmentContainer = fragmentContainer;
    }

    public static FragmentHostAltBinding bind(View view) {
        // The container is checked before the header, so when both are missing the error names
        // fragment_container.
        int i = R.id.fragment_container;
        FragmentContainerView fragmentContainer = (FragmentContainerView) ViewBindings.findChildViewById(view, R.id.fragment_container);
        if (fragmentContainer != null) {
            i = R.id.header;
            View header = ViewBindings.findChildViewById(view, R.id.header);
            if (header != null) {
                ButtonRowBinding buttonRowBinding = ButtonRowBinding.bind(header);
                // The root must be a LinearLayout. A root of another type fails here with
                // ClassCastException once both children are found.
                return new FragmentHostAltBinding((LinearLayout) view, buttonRowBinding, fragmentContainer);
            }
        }
        String errorMessage = "Missing required view with ID: ";
        String resourceName = view.getResources().getResourceName(i);
        throw new NullPointerException(errorMessage.concat(resourceName));
    }

    public static FragmentHostAltBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentHostAltBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attaching is done by hand below, so attachToParent set to true with a null parent fails
        // at addView.
        View view = inflater.inflate(R.layout.settings_main_activity_alt, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public LinearLayout getRootView() {
        return this.rootView;
    }
}
