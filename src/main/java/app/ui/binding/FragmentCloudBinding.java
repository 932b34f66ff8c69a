/*
 * Looks up seven views of one layout that two screens share and keeps all of them in final fields,
 * although each screen uses only its own subset. inflate creates the tree and hands it to bind.
 * bind requires every one of the seven, so removing any of them from the layout makes bind throw
 * for both screens. The first missing view, in field order, is named in the thrown exception.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.dralebex.dralebex.R;

/**
 * Binding for R.layout.fragment_cloud, shared by CloudFragment (dateList, contentLayout,
 * cloud_empty) and ServerMessageFragment (recyclerView, contentView, emptyView); each compares the
 * id of its own empty view.
 */
public final class FragmentCloudBinding {

    private final View rootView;

    public final ViewPager viewPager;

    public final RecyclerView recyclerView;

    /**
     * contentView and contentLayout are lookups of separate ids, as are emptyView and cloudEmpty,
     * and each screen reads its own pair.
     */
    public final View contentView;

    public final View cloudEmpty;

    public final View emptyView;

    public final RecyclerView dateList;

    public final View contentLayout;

    private FragmentCloudBinding(
            View rootView,
            ViewPager viewPager,
            RecyclerView recyclerView,
            View contentView,
            View cloudEmpty,
            View emptyView,
            RecyclerView dateList,
            View contentLayout
    ) {
        this.rootView = rootView;
        this.viewPager = viewPager;
        this.recyclerView = recyclerView;
        this.contentView = contentView;
        this.cloudEmpty = cloudEmpty;
        this.emptyView = emptyView;
        this.dateList = dateList;
        this.contentLayout = contentLayout;
    }

    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentCloudBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Passing false keeps the returned view the layout root instead of parent. parent must be
        // non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_cloud, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentCloudBinding bind(
            @NonNull View rootView
    ) {
        int id;

        // Lookups run in constructor order. For example, if viewPager, recyclerView and
        // contentView are found but cloud_empty is not, id still holds R.id.cloud_empty when the
        // break fires. The message then names cloud_empty, and the later views are never looked
        // up.
        missingId: {
            id = R.id.viewPager;
            ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
            if (viewPager == null) {
                break missingId;
            }

            id = R.id.recyclerView;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.contentView;
            View contentView = ViewBindings.findChildViewById(rootView, id);
            if (contentView == null) {
                break missingId;
            }

            id = R.id.cloud_empty;
            View cloudEmpty = ViewBindings.findChildViewById(rootView, id);
            if (cloudEmpty == null) {
                break missingId;
            }

            id = R.id.emptyView;
            View emptyView = ViewBindings.findChildViewById(rootView, id);
            if (emptyView == null) {
                break missingId;
            }

            id = R.id.dateList;
            RecyclerView dateList = ViewBindings.findChildViewById(rootView, id);
            if (dateList == null) {
                break missingId;
            }

            id = R.id.contentLayout;
            View contentLayout = ViewBindings.findChildViewById(rootView, id);
            if (contentLayout == null) {
                break missingId;
            }

            // Reached only after all seven lookups have returned non-null views.
            return new FragmentCloudBinding(
                rootView,
                viewPager,
                recyclerView,
                contentView,
                cloudEmpty,
                emptyView,
                dateList,
                contentLayout);
        }

        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
