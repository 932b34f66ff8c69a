/*
 * Collects the views of the SD-card file list screen: the pull-to-refresh container with its list,
 * two text labels, a header with an action image, and a frame used as an overlay layer. inflate
 * inflates the layout and delegates to bind, which searches the root's children for each id in a
 * fixed order. bind either returns a holder carrying all seven references or throws a
 * NullPointerException naming the first id it could not find. The holder does no work of its own;
 * callers read its public fields and getRoot.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.dralebex.dralebex.R;

/**
 * Binding for R.layout.fragment_sd_card_list: SdCardListFragment; animationLayer holds the flying
 * download icons.
 */
public final class FragmentSdCardListBinding {

    /**
     * Kept as a plain View, so bind accepts any root type; only the seven children are checked.
     */
    private final View rootView;

    public final SwipeRefreshLayout swipeRefresh;

    public final RecyclerView recyclerView;

    public final TextView progressText;

    public final TextView badgeText;

    /**
     * Declared as View, so the header can be any view type in the layout as long as it has the
     * header_layout id.
     */
    public final View headerLayout;

    public final ImageView actionImage;

    /**
     * The view with the animationLayer id must be a FrameLayout in the layout, since the generic
     * lookup result is assigned to this type and anything else fails with ClassCastException.
     */
    public final FrameLayout animationLayer;

    private FragmentSdCardListBinding(
            View rootView,
            SwipeRefreshLayout swipeRefresh,
            RecyclerView recyclerView,
            TextView progressText,
            TextView badgeText,
            View headerLayout,
            ImageView actionImage,
            FrameLayout animationLayer
    ) {
        this.rootView = rootView;
        this.swipeRefresh = swipeRefresh;
        this.recyclerView = recyclerView;
        this.progressText = progressText;
        this.badgeText = badgeText;
        this.headerLayout = headerLayout;
        this.actionImage = actionImage;
        this.animationLayer = animationLayer;
    }

    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentSdCardListBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // attachToParent is never passed to the inflater; the view is added by hand afterwards,
        // which needs a non-null parent, and bind then runs on the root either way.
        View root = inflater.inflate(R.layout.fragment_sd_card_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentSdCardListBinding bind(
            @NonNull View rootView
    ) {
        // Updated before every lookup so that the exception text can use getResourceName on the id
        // that failed.
        int id;

        // Breaking out skips the return and reaches the throw; if, say, recyclerView is present
        // but progressText is absent, id still holds R.id.progressText and the message names that
        // resource.
        missingId: {
            id = R.id.swipeRefresh;
            SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
            if (swipeRefresh == null) {
                break missingId;
            }

            id = R.id.recyclerView;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.progressText;
            TextView progressText = ViewBindings.findChildViewById(rootView, id);
            if (progressText == null) {
                break missingId;
            }

            id = R.id.badgeText;
            TextView badgeText = ViewBindings.findChildViewById(rootView, id);
            if (badgeText == null) {
                break missingId;
            }

            id = R.id.header_layout;
            View headerLayout = ViewBindings.findChildViewById(rootView, id);
            if (headerLayout == null) {
                break missingId;
            }

            id = R.id.action_image;
            ImageView actionImage = ViewBindings.findChildViewById(rootView, id);
            if (actionImage == null) {
                break missingId;
            }

            id = R.id.animationLayer;
            FrameLayout animationLayer = ViewBindings.findChildViewById(rootView, id);
            if (animationLayer == null) {
                break missingId;
            }

            return new FragmentSdCardListBinding(
                rootView,
                swipeRefresh,
                recyclerView,
                progressText,
                badgeText,
                headerLayout,
                actionImage,
                animationLayer);
        }

        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
