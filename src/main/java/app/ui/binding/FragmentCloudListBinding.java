/*
 * Binds the cloud list screen: two text views for the date range and count, a refresh layout, a
 * list, and a pay button held as a plain View. inflate builds the tree, and bind checks the five
 * views in field order, throwing for the first one absent. The screen therefore never receives a
 * partly filled binding.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.dralebex.dralebex.R;

/**
 * Binding for R.layout.fragment_cloud_list: CloudListFragment.
 */
public final class FragmentCloudListBinding {

    private final View rootView;

    public final TextView tvDateRange;

    public final TextView tvCount;

    public final SwipeRefreshLayout refreshLayout;

    public final RecyclerView recyclerView;

    /**
     * Typed as View, so any view class can back btnPay, and callers that need button-specific
     * methods must cast.
     */
    public final View btnPay;

    private FragmentCloudListBinding(
            View rootView,
            TextView tvDateRange,
            TextView tvCount,
            SwipeRefreshLayout refreshLayout,
            RecyclerView recyclerView,
            View btnPay
    ) {
        this.rootView = rootView;
        this.tvDateRange = tvDateRange;
        this.tvCount = tvCount;
        this.refreshLayout = refreshLayout;
        this.recyclerView = recyclerView;
        this.btnPay = btnPay;
    }

    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentCloudListBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // The layout is inflated unattached so the returned view is its own root. With
        // attachToParent true, a non-null parent is required for addView.
        View root = inflater.inflate(R.layout.fragment_cloud_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentCloudListBinding bind(
            @NonNull View rootView
    ) {
        int id;

        // Order matters only for the error. With tvCount and btnPay both missing, the message
        // names tvCount, because the break fires at the first null while id holds that step's
        // value.
        missingId: {
            id = R.id.tvDateRange;
            TextView tvDateRange = ViewBindings.findChildViewById(rootView, id);
            if (tvDateRange == null) {
                break missingId;
            }

            id = R.id.tvCount;
            TextView tvCount = ViewBindings.findChildViewById(rootView, id);
            if (tvCount == null) {
                break missingId;
            }

            id = R.id.refreshLayout;
            // The refresh layout and the list are found separately by id; nothing here checks that
            // the list sits inside the refresh layout.
            SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
            if (refreshLayout == null) {
                break missingId;
            }

            id = R.id.recyclerView;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.btnPay;
            View btnPay = ViewBindings.findChildViewById(rootView, id);
            if (btnPay == null) {
                break missingId;
            }

            return new FragmentCloudListBinding(
                rootView,
                tvDateRange,
                tvCount,
                refreshLayout,
                recyclerView,
                btnPay);
        }

        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
