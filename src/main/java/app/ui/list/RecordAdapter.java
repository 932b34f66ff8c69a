package app.ui.list;

import app.cloud.CloudFile;
import app.media.DateUtils;
import app.model.MediaFile;
import io.reactivex.functions.Consumer;
import rx.RxViews;
import app.ui.binding.RecordItemBinding;
import app.ui.binding.RelativeRowBinding;
import app.ui.binding.TitleRowBinding;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows CloudFile rows plus exactly one extra trailing row. That row is the footer, unless the
 * list is empty and hasItems is false, in which case it is the empty-state row.
 */
public class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<CloudFile> items = new ArrayList<>();
    /**
     * Reflects only the most recent addItems or replaceItems result. It decides between the
     * empty-state row and the footer, and whether the footer asks for another page.
     */
    private boolean hasItems = false;
    /**
     * Stays false until the first addItems or replaceItems call, so the empty-state text stays
     * blank before any result has arrived.
     */
    private boolean loaded = false;
    private RecordActionListener<CloudFile> listener;

    /**
     * Creates a new adapter.
     *
     * @param listener receives view events.
     */
    public RecordAdapter(RecordActionListener<CloudFile> listener) {
        this.listener = listener;
    }

    /**
     * Marks the file at the given URL with the provided load state.
     *
     * @param url target URL.
     * @param state new load state value.
     */
    private void updateStatus(String url, int state) {
        // Only the first row whose URL matches is updated. Rows with no match are left alone.
        if (TextUtils.isEmpty(url)) return;
        for (int index = 0; index < items.size(); index++) {
            if (items.get(index).getUrl().equals(url)) {
                items.get(index).setLoadState(state);
                notifyItemChanged(index);
                return;
            }
        }
    }

    /**
     * Appends the page. hasItems follows only this page, so an empty page clears it even when
     * earlier rows remain; the footer then stops requesting more.
     */
    public void addItems(List<CloudFile> pageItems) {
        items.addAll(pageItems);
        if (pageItems.size() > 0) {
            hasItems = true;
        } else {
            hasItems = false;
        }
        loaded = true;
        notifyDataSetChanged();
    }

    /**
     * Returns the last item.
     *
     * @return latest file in the list, or {@code null}.
     */
    public CloudFile getLastItem() {
        return items.size() == 0 ? null : items.get(items.size() - 1);
    }

    /**
     * Returns the item at the given position.
     *
     * @param index list position.
     * @return matching file, or {@code null} when out of range.
     */
    public CloudFile getItem(int index) {
        return index < items.size() ? items.get(index) : null;
    }

    /**
     * Marks the file at the given URL as completed.
     *
     * @param url target URL.
     */
    public void markCompleted(String url) {
        if (TextUtils.isEmpty(url)) return;
        // State codes passed to updateStatus: 1 pending, 2 completed, 3 failed. State 2 also keeps
        // the action button on expired rows in onBindViewHolder.
        updateStatus(url, 2);
    }

    /**
     * Marks the file at the given URL as failed.
     *
     * @param url target URL.
     */
    public void markFailed(String url) {
        if (TextUtils.isEmpty(url)) return;
        updateStatus(url, 3);
    }

    /**
     * Marks the file at the given URL as pending.
     *
     * @param url target URL.
     */
    public void markPending(String url) {
        if (TextUtils.isEmpty(url)) return;
        updateStatus(url, 1);
    }

    /**
     * Refreshes a single file row in the list.
     *
     * @param file updated file state.
     */
    public void refreshItem(CloudFile file) {
        if (file == null) return;
        for (int index = 0; index < items.size(); index++) {
            // This only notifies. The row redraws from the object already held at that index, so
            // the caller's changes must be on that same object.
            if (file.getCloudFilesId() == items.get(index).getCloudFilesId()) {
                notifyItemChanged(index);
                return;
            }
        }
    }

    /**
     * Removes the file with the given identifier.
     *
     * @param fileId target file identifier.
     */
    public void removeById(long fileId) {
        for (int index = 0; index < items.size(); index++) {
            if (items.get(index).getCloudFilesId() == fileId) {
                // Removes only the first row with this id, and reports the removal at the same
                // index.
                items.remove(index);
                notifyItemRemoved(index);
                return;
            }
        }
    }

    /**
     * Replaces the list of items when the new list is not empty and updates row state.
     *
     * @param updatedItems new list items.
     * @param requestSource request selector (zero marks an empty result as having no items).
     */
    public void replaceItems(List<CloudFile> updatedItems, int requestSource) {
        // An empty result keeps the current rows. A non-empty one replaces them with the caller's
        // list object itself, so later changes to that list show here.
        if (updatedItems.size() != 0) {
            items = updatedItems;
        }
        if (updatedItems.size() > 0) {
            hasItems = true;
        } else if (requestSource == 0) {
            hasItems = false;
        } else {
            hasItems = true;
        }
        loaded = true;
        notifyDataSetChanged();
    }

    /**
     * Updates the progress value for the file at the given URL.
     *
     * @param url target URL.
     * @param progress latest progress value.
     */
    public void updateProgress(String url, int progress) {
        if (TextUtils.isEmpty(url)) return;
        for (int index = 0; index < items.size(); index++) {
            if (items.get(index).getUrl().equals(url)) {
                items.get(index).setProgress(progress);
                notifyItemChanged(index);
                return;
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra row: the footer, or the single empty-state row when the list is empty and
        // hasItems is false.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // 2: empty state, 1: footer row, 0: record row
        if (items.isEmpty() && !hasItems) {
            // The empty state applies only with no rows and hasItems false. Then the count is 1,
            // so only position 0 reaches here.
            return 2;
        } else if (position == items.size()) {
            return 1;
        }
        return 0;
    }

    @Override
    @SuppressLint("CheckResult")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof EmptyViewHolder) {
            // Before the first load the empty row shows no text, so the empty message is not shown
            // while data is still coming.
            if (loaded) {
                ((EmptyViewHolder) holder).getBinding().titleView.setText(App.getInstance().getString(R.string.recordings_empty));
            } else {
                ((EmptyViewHolder) holder).getBinding().titleView.setText("");
            }
        } else if (holder instanceof FooterViewHolder) {
            // There are no more pages to load, so show rightLayout and make no load-more request.
            if (!hasItems) {
                ((FooterViewHolder) holder).getBinding().leftLayout.setVisibility(View.GONE);
                ((FooterViewHolder) holder).getBinding().rightLayout.setVisibility(View.VISIBLE);
            } else {
                // hasItems can be true with no rows, when replaceItems gets an empty result and a
                // non-zero source. leftLayout is hidden then.
                if (items.size() == 0) {
                    ((FooterViewHolder) holder).getBinding().leftLayout.setVisibility(View.GONE);
                } else {
                    ((FooterViewHolder) holder).getBinding().leftLayout.setVisibility(View.VISIBLE);
                }
                ((FooterViewHolder) holder).getBinding().rightLayout.setVisibility(View.GONE);
                // Fires each time the footer is bound, including after every notifyDataSetChanged,
                // so onLoadMore must tolerate repeated calls.
                if (listener != null) {
                    listener.onLoadMore();
                }
            }
        } else if (holder instanceof RecordViewHolder) {
            CloudFile item = items.get(position);
            // Expiry time is compared in seconds. Expired rows hide and disable the button unless
            // their state is 2 (completed).
            if ((System.currentTimeMillis() / 1000) >= item.getExpTime() && item.getVerifiedLoadState() != 2) {
                ((RecordViewHolder) holder).getBinding().progressButton.setVisibility(View.GONE);
                ((RecordViewHolder) holder).getBinding().progressButton.setEnabled(false);
                ((RecordViewHolder) holder).getBinding().progressButton.setOnClickListener(null);
            } else {
                ((RecordViewHolder) holder).getBinding().progressButton.setVisibility(View.VISIBLE);
                ((RecordViewHolder) holder).getBinding().progressButton.setEnabled(true);
                ((RecordViewHolder) holder).getBinding().progressButton.setState(item.getVerifiedLoadState());
                ((RecordViewHolder) holder).getBinding().progressButton.setProgress(item.getProgressFraction());
                // A new click subscription is made on every bind. The position is read at click
                // time, not taken from the bound position.
                RxViews.clicks(((RecordViewHolder) holder).getBinding().progressButton)
                        .subscribe(new Consumer<View>() {
                            @Override
                            public void accept(View o) {
                                if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                                    listener.onActionClick(holder.getAdapterPosition());
                                }
                            }
                        });
            }
            String humanReadableName = App.getDisplayName(item.getUuid());
            ((RecordViewHolder) holder).getBinding().nameText.setText(humanReadableName);
            ((RecordViewHolder) holder).getBinding().dateText.setText(DateUtils.formatDateTime(item.getTimeStamp()));
            ((RecordViewHolder) holder).getBinding().durationText.setText(MediaFile.formatDuration(item.getDuration() * 1000L));
            ((RecordViewHolder) holder).getBinding().getRoot().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int adapterPosition = holder.getAdapterPosition();
                    if (listener != null && adapterPosition != RecyclerView.NO_POSITION) {
                        listener.onItemLongClick(items.get(adapterPosition));
                    }
                    // Returns false, so the long press is not consumed.
                    return false;
                }
            });
            RxViews.clicks(((RecordViewHolder) holder).getBinding().getRoot())
                    .subscribe(new Consumer<View>() {
                        @Override
                        public void accept(View o) {
                            if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                                listener.onItemClick(holder.getAdapterPosition());
                            }
                        }
                    });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types match getItemViewType: 1 footer, 2 empty state, anything else a record row.
        if (viewType == 1) {
            RelativeRowBinding relativeRowBinding =
                    RelativeRowBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            return new FooterViewHolder(relativeRowBinding);
        } else if (viewType == 2) {
            TitleRowBinding titleRowBinding =
                    TitleRowBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            return new EmptyViewHolder(titleRowBinding);
        }

        RecordItemBinding recordItemBinding =
                RecordItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new RecordViewHolder(recordItemBinding);
    }

    public static class RecordViewHolder extends RecyclerView.ViewHolder {

        private final RecordItemBinding binding;

        /**
         * Creates a new row view holder.
         *
         * @param binding row binding.
         */
        public RecordViewHolder(RecordItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        /**
         * Returns the row binding.
         *
         * @return row binding.
         */
        public RecordItemBinding getBinding() {
            return binding;
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {

        private final RelativeRowBinding binding;

        /**
         * Creates a new footer view holder.
         *
         * @param binding footer binding.
         */
        public FooterViewHolder(RelativeRowBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        /**
         * Returns the footer binding.
         *
         * @return footer binding.
         */
        public RelativeRowBinding getBinding() {
            return binding;
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {

        private final TitleRowBinding binding;

        /**
         * Creates a new empty view holder.
         *
         * @param binding empty-state binding.
         */
        public EmptyViewHolder(TitleRowBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        /**
         * Returns the empty-state binding.
         *
         * @return empty-state binding.
         */
        public TitleRowBinding getBinding() {
            return binding;
        }
    }
}
