/*
 * Binds one event row: thumbnail, arc progress, name, status and time views, found under the row's
 * root. inflate creates the row and hands it to bind. bind checks the five views in order and
 * throws for the first missing one, so every ItemBinding it returns has all five fields non-null.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.dralebex.dralebex.R;
import com.dralebex.dralebex.widget.ArcProgressView;

/**
 * Binding for R.layout.item_event_record: one event row of RecordListAdapter; the progress view
 * has the id item_progress, which EventsInfoFragment looks up.
 */
public final class ItemBinding {

    private final View rootView;

    public final ImageView ivThumbnail;

    /**
     * The field name differs from its id, so code that searches the row by id must use
     * item_progress.
     */
    public final ArcProgressView progressView;

    public final TextView tvName;

    public final TextView tvStatus;

    public final TextView tvTime;

    private ItemBinding(
            View rootView,
            ImageView ivThumbnail,
            ArcProgressView progressView,
            TextView tvName,
            TextView tvStatus,
            TextView tvTime
    ) {
        this.rootView = rootView;
        this.ivThumbnail = ivThumbnail;
        this.progressView = progressView;
        this.tvName = tvName;
        this.tvStatus = tvStatus;
        this.tvTime = tvTime;
    }

    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Inflated unattached so the row itself is returned, still with the parent's layout
        // params. parent must be non-null if attachToParent is true.
        View root = inflater.inflate(R.layout.item_event_record, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemBinding bind(
            @NonNull View rootView
    ) {
        int id;

        // If the thumbnail is present but the progress view is not, id has just been set to
        // R.id.item_progress, so the message shows that resource's name rather than progressView.
        missingId: {
            id = R.id.ivThumbnail;
            ImageView ivThumbnail = ViewBindings.findChildViewById(rootView, id);
            if (ivThumbnail == null) {
                break missingId;
            }

            id = R.id.item_progress;
            // The assignment casts to the app's ArcProgressView, so a view of another class under
            // this id throws a class cast instead of taking the null break.
            ArcProgressView progressView = ViewBindings.findChildViewById(rootView, id);
            if (progressView == null) {
                break missingId;
            }

            id = R.id.tvName;
            TextView tvName = ViewBindings.findChildViewById(rootView, id);
            if (tvName == null) {
                break missingId;
            }

            id = R.id.tvStatus;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) {
                break missingId;
            }

            id = R.id.tvTime;
            TextView tvTime = ViewBindings.findChildViewById(rootView, id);
            if (tvTime == null) {
                break missingId;
            }

            return new ItemBinding(
                rootView,
                ivThumbnail,
                progressView,
                tvName,
                tvStatus,
                tvTime);
        }

        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
