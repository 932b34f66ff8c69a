/*
 * Holds the title, subtitle and arc progress views of one download row. inflate creates the row,
 * and bind checks all three in that order before building the holder, throwing for the first one
 * absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.dralebex.dralebex.R;
import com.dralebex.dralebex.widget.ArcProgressView;

/**
 * Binding for R.layout.item_download: one row of DownloadAdapter.
 */
public final class DownloadItemBinding {

    private final View rootView;

    public final TextView titleView;

    public final TextView subtitleView;

    /**
     * Typed as the app's ArcProgressView, so the view under progressView must be that class or a
     * subclass; otherwise the assignment at lookup fails with a class cast.
     */
    public final ArcProgressView progressView;

    private DownloadItemBinding(
            View rootView,
            TextView titleView,
            TextView subtitleView,
            ArcProgressView progressView
    ) {
        this.rootView = rootView;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.progressView = progressView;
    }

    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static DownloadItemBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Inflated without attaching so the row itself is returned. parent must be non-null when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.item_download, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DownloadItemBinding bind(
            @NonNull View rootView
    ) {
        int id;

        // Checks run title, subtitle, progress. A layout lacking both subtitleView and
        // progressView fails with the subtitleView name, since id changes only when a new step
        // starts.
        missingId: {
            id = R.id.titleView;
            TextView titleView = ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            id = R.id.subtitleView;
            TextView subtitleView = ViewBindings.findChildViewById(rootView, id);
            if (subtitleView == null) {
                break missingId;
            }

            id = R.id.progressView;
            ArcProgressView progressView = ViewBindings.findChildViewById(rootView, id);
            if (progressView == null) {
                break missingId;
            }

            return new DownloadItemBinding(
                rootView,
                titleView,
                subtitleView,
                progressView);
        }

        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
