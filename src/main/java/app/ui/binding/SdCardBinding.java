/*
 * Gives typed access to the views of the SD-card screen: a storage bar, four text views and a
 * format button. inflate creates the layout and passes its root to bind, which finds each required
 * view in turn, casts the root, and builds the holder. The first absent view stops the process
 * with a NullPointerException naming its resource. Callers use getRoot as the fragment's content
 * view and the public fields to show storage figures.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.dralebex.dralebex.R;
import com.dralebex.dralebex.widget.CustomProgressBar;

/**
 * Binding for R.layout.fragment_sd_card: SdCardFragment; the root must be a ConstraintLayout.
 */
public final class SdCardBinding {

    /**
     * Typed as ConstraintLayout because bind casts the given root; getRoot returns it without
     * another lookup.
     */
    private final ConstraintLayout rootView;

    public final CustomProgressBar storageView;

    public final TextView tvStatus;

    public final TextView tvUsedPercent;

    public final TextView tvTotal;

    public final TextView tvRemaining;

    /**
     * Kept as a plain View, so any view type carrying the btn_format id satisfies bind.
     */
    public final View btnFormat;

    private SdCardBinding(
            ConstraintLayout rootView,
            CustomProgressBar storageView,
            TextView tvStatus,
            TextView tvUsedPercent,
            TextView tvTotal,
            TextView tvRemaining,
            View btnFormat
    ) {
        this.rootView = rootView;
        this.storageView = storageView;
        this.tvStatus = tvStatus;
        this.tvUsedPercent = tvUsedPercent;
        this.tvTotal = tvTotal;
        this.tvRemaining = tvRemaining;
        this.btnFormat = btnFormat;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SdCardBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Inflated with attach set to false so parent's layout parameters apply without adding the
        // view; a true attachToParent then adds it explicitly and requires a non-null parent.
        View root = inflater.inflate(R.layout.fragment_sd_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SdCardBinding bind(
            @NonNull View rootView
    ) {
        int id;

        // Each null lookup breaks here with id still set to that view, so the throw below reports
        // exactly the first missing one, checked in the order storageView, tvStatus,
        // tvUsedPercent, tvTotal, tvRemaining, btnFormat.
        missingId: {
            id = R.id.storageView;
            CustomProgressBar storageView = ViewBindings.findChildViewById(rootView, id);
            if (storageView == null) {
                break missingId;
            }

            id = R.id.tvStatus;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) {
                break missingId;
            }

            id = R.id.tvUsedPercent;
            TextView tvUsedPercent = ViewBindings.findChildViewById(rootView, id);
            if (tvUsedPercent == null) {
                break missingId;
            }

            id = R.id.tvTotal;
            TextView tvTotal = ViewBindings.findChildViewById(rootView, id);
            if (tvTotal == null) {
                break missingId;
            }

            id = R.id.tvRemaining;
            TextView tvRemaining = ViewBindings.findChildViewById(rootView, id);
            if (tvRemaining == null) {
                break missingId;
            }

            id = R.id.btn_format;
            View btnFormat = ViewBindings.findChildViewById(rootView, id);
            if (btnFormat == null) {
                break missingId;
            }

            // The cast happens only once every lookup has succeeded; a root of another type then
            // fails with ClassCastException rather than the missing-view message.
            return new SdCardBinding(
                (ConstraintLayout) rootView,
                storageView,
                tvStatus,
                tvUsedPercent,
                tvTotal,
                tvRemaining,
                btnFormat);
        }

        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
