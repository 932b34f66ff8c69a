/*
 * Inflates or wraps the cloud info layout and looks up its list and refresh views once, so
 * fragments reach them through fields. inflate builds the view tree and hands it to bind. bind
 * checks each required view in turn and throws if one is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.dralebex.dralebex.R;

/**
 * Binding for R.layout.fragment_cloud_info: the pull-to-refresh list of CloudInfoFragment and
 * EventsInfoFragment. refreshLayout and swipeRefreshLayout are the same view under the names the
 * two fragments use.
 */
public final class CloudInfoBinding {

    private final View rootView;

    public final RecyclerView recyclerView;

    public final SwipeRefreshLayout swipeRefreshLayout;

    public final SwipeRefreshLayout refreshLayout;

    private CloudInfoBinding(
            View rootView,
            RecyclerView recyclerView,
            SwipeRefreshLayout refreshLayout
    ) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
        this.refreshLayout = refreshLayout;
        // A single lookup fills both fields, so a listener set through either one lands on the
        // same view.
        this.swipeRefreshLayout = refreshLayout;
    }

    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static CloudInfoBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Inflating with attachToRoot set to false still applies the parent's layout params but
        // returns the layout's own root, which is then added by hand. When attachToParent is true,
        // parent must be non-null.
        View root = inflater.inflate(R.layout.fragment_cloud_info, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CloudInfoBinding bind(
            @NonNull View rootView
    ) {
        int id;

        // Each step records the id before its lookup, so when a break leaves the block, the
        // exception names the first view that was missing.
        missingId: {
            id = R.id.recyclerView;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.refreshLayout;
            SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
            if (refreshLayout == null) {
                break missingId;
            }

            return new CloudInfoBinding(
                rootView,
                recyclerView,
                refreshLayout);
        }

        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
