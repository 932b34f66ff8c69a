/*
 * Shows one row per cloud file: a formatted duration, a progress bar and an action button whose
 * text follows the file's load state. Three kinds of tap are reported to one listener. The list is
 * supplied at construction and kept by reference, and indexOfItem finds a file's row by its cloud
 * id. The action button picks its callback by comparing its current text with the cancel, retry
 * and done strings, so the displayed text decides which action fires.
 */
package app.ui.list;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.cloud.CloudFile;
import app.model.MediaFile;
import app.ui.binding.ProgressRowBinding;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;

import rx.RxViews;
import io.reactivex.functions.Consumer;

import java.util.List;

public class TransferListAdapter extends RecyclerView.Adapter<TransferListAdapter.TransferViewHolder> {

    /**
     * May be null. getItemCount then reports no rows.
     */
    private List<CloudFile> items;
    private OnTransferActionListener listener;

    public interface OnTransferActionListener {
        void onPrimaryAction(CloudFile file);

        void onItemClick(CloudFile file);

        void onSecondaryAction(CloudFile file);
    }

    public TransferListAdapter(List<CloudFile> items, OnTransferActionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Finds the position of the item with the same id.
     * Returns the position, or -1 if not found.
     */
    public int indexOfItem(CloudFile file) {
        // A null file finds nothing. Otherwise a linear scan returns the first index whose id
        // matches. Example: ids [7, 9, 9] with a file of id 9 give 1.
        if (file == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            if (file.getCloudFilesId() == items.get(i).getCloudFilesId()) {
                return i;
            }
        }
        return -1;
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(final TransferViewHolder holder, final int position) {
        CloudFile item = items.get(position);

        // The 1000L literal makes the product a long, so the scaling is done in long arithmetic
        // before formatting.
        holder.binding.titleView.setText(MediaFile.formatDuration(item.getDuration() * 1000L));

        // The cast truncates. A fraction of 0.5 shows 50, and 0.999 shows 99.
        holder.binding.progressBar.setProgress((int) (item.getProgressFraction() * 100));
        // This click looks up the item at the position captured at bind time, not the holder's
        // current position.
        RxViews.clicks(holder.binding.iconView)
                .subscribe(new Consumer<View>() {
                    @Override
                    public void accept(View o) {
                        if (listener != null) {
                            listener.onItemClick(items.get(position));
                        }
                    }
                });

        // Set button text based on state
        if (item.getVerifiedLoadState() == 3) {
            // State 3 shows done. Every other state shows cancel, so this bind never sets the
            // retry text.
            holder.binding.detailView.setText(App.getInstance().getString(R.string.button_done));
        } else {
            holder.binding.detailView.setText(App.getInstance().getString(R.string.button_cancel));
        }

        RxViews.clicks(holder.binding.detailView)
                .subscribe(new Consumer<View>() {
                    @Override
                    public void accept(View view) {
                        // The strings are read again at click time and compared with the button's
                        // current text. Cancel and retry both lead to the primary action, done
                        // leads to the secondary one, and any other text does nothing.
                        String cancelText = App.getInstance().getString(R.string.button_cancel);
                        String retryText = App.getInstance().getString(R.string.button_retry);
                        String doneText = App.getInstance().getString(R.string.button_done);
                        String buttonText = holder.binding.detailView.getText().toString();
                        if (buttonText.equals(cancelText) || buttonText.equals(retryText)) {
                            if (listener != null) {
                                // The item comes from the bind-time position, as in the icon click
                                // above.
                                listener.onPrimaryAction(items.get(position));
                            }
                        } else if (buttonText.equals(doneText)) {
                            if (listener != null) {
                                listener.onSecondaryAction(items.get(position));
                            }
                        }
                    }
                });
    }

    @Override
    public TransferViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ProgressRowBinding binding = ProgressRowBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new TransferViewHolder(binding);
    }

    @Override
    public int getItemCount() {
        // Guards the null list allowed by the constructor.
        return items != null ? items.size() : 0;
    }

    public static class TransferViewHolder extends RecyclerView.ViewHolder {
        /**
         * Gives access to titleView, progressBar, iconView and detailView for binding.
         */
        ProgressRowBinding binding;

        public TransferViewHolder(ProgressRowBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
