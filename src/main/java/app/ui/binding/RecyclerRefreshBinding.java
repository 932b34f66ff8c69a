/*
 * Binds the fragment_overlay layout to a header wrapped by ButtonRowBinding, a SwipeRefreshLayout
 * and a RecyclerView. bind looks up the header, then the recycler, then the refresh layout,
 * stopping at the first one absent and throwing with its id. inflate builds the tree unattached,
 * optionally adds it to the parent and calls bind.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.dralebex.dralebex.R;

public final class RecyclerRefreshBinding {
    private final LinearLayout rootView;
    public final ButtonRowBinding header;
    public final SwipeRefreshLayout refreshLayout;
    public final RecyclerView recyclerView;

    private RecyclerRefreshBinding(LinearLayout rootView, ButtonRowBinding header,
            SwipeRefreshLayout refreshLayout, RecyclerView recyclerView) {
        this.rootView = rootView;
        this.header = header;
        this.refreshLayout = refreshLayout;
        this.recyclerView = recyclerView;
    }

    public static RecyclerRefreshBinding bind(View view) {
        int i = R.id.header;
        View header = ViewBindings.findChildViewById(view, R.id.header);
        if (header != null) {
            ButtonRowBinding buttonRowBinding = ButtonRowBinding.bind(header);
            // The recycler is checked before the refresh layout, even though the constructor takes
            // them in the other order. With both missing, the error names refresh_recycler_view.
            i = R.id.refresh_recycler_view;
            RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(view, R.id.refresh_recycler_view);
            if (recyclerView != null) {
                i = R.id.refresh_layout;
                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) ViewBindings.findChildViewById(view, R.id.refresh_layout);
                if (swipeRefreshLayout != null) {
                    // Arguments are reordered relative to the lookups to match the constructor:
                    // swipeRefreshLayout third, recyclerView fourth. The root must be a
                    // LinearLayout for the cast to succeed.
                    return new RecyclerRefreshBinding((LinearLayout) view, buttonRowBinding, swipeRefreshLayout, recyclerView);
                }
            }
        }
        String errorMessage = "Missing required view with ID: ";
        String resourceName = view.getResources().getResourceName(i);
        throw new NullPointerException(errorMessage.concat(resourceName));
    }

    public static RecyclerRefreshBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static RecyclerRefreshBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent supplies layout parameters only. attachToParent set to true requires it to be
        // non-null.
        View view = inflater.inflate(R.layout.fragment_overlay, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Returns the same LinearLayout as getRootView.
     */
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public LinearLayout getRootView() {
        return this.rootView;
    }
}
