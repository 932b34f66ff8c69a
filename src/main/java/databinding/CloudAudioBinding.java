/*
 * Holds direct references to the views of the cloud audio layout. inflate builds the layout and
 * hands its root to bind, which looks up the swipe refresh layout, the recycler view and the
 * transfer button by id and passes them to the private constructor. The lookups are made once, so
 * callers reach the views through the public fields instead of searching the tree again. A layout
 * lacking any of the three ids makes bind throw rather than return a binding with a null field.
 */
package databinding;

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
 * Binding for R.layout.fragment_cloud_audio: CloudAudioFragment.
 */
public final class CloudAudioBinding {

    private final View rootView;

    public final SwipeRefreshLayout swipeRefreshLayout;

    public final RecyclerView recyclerView;

    public final View transferButton;

    private CloudAudioBinding(
            View rootView,
            SwipeRefreshLayout swipeRefreshLayout,
            RecyclerView recyclerView,
            View transferButton
    ) {
        this.rootView = rootView;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.recyclerView = recyclerView;
        this.transferButton = transferButton;
    }

    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static CloudAudioBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Passing false lets the inflater take layout parameters from parent without adding the
        // view itself; the add is done just below, and only when attachToParent asks for it.
        View root = inflater.inflate(R.layout.fragment_cloud_audio, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CloudAudioBinding bind(
            @NonNull View rootView
    ) {
        int id;

        // id always holds the id of the latest lookup, so when a lookup fails the break leaves it
        // naming the missing view for the exception message.
        missingId: {
            id = R.id.swipeRefreshLayout;
            SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
            if (swipeRefreshLayout == null) {
                break missingId;
            }

            id = R.id.recyclerView;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.transferButton;
            View transferButton = ViewBindings.findChildViewById(rootView, id);
            if (transferButton == null) {
                break missingId;
            }

            return new CloudAudioBinding(
                rootView,
                swipeRefreshLayout,
                recyclerView,
                transferButton);
        }

        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
