package app.ui.list;

import app.media.AppUtils;
import app.cloud.CloudAudioItem;
import io.reactivex.functions.Consumer;
import rx.RxViews;
import app.ui.binding.DownloadItemBinding;
import app.ui.binding.RelativeRowBinding;
import swipe.BaseViewHolder;
import swipe.ButtonLabel;

import android.annotation.SuppressLint;
import android.graphics.Color;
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
 * File rows followed by one load-more footer row, which is always last.
 */
public class DownloadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int itemType = 0;
    private final int loadMoreType = 1;
    private List<CloudAudioItem> items = new ArrayList<>();
    /**
     * Starts true, so the first bind of the footer (position 0 on an empty list) requests the
     * first page.
     */
    private boolean hasMore = true;
    private DownloadListener listener;
    public final ButtonLabel normalLabel;
    public final ButtonLabel alertLabel;

    /**
     * Creates a new adapter.
     *
     * @param listener action callback for row interactions.
     */
    public DownloadAdapter(DownloadListener listener) {
        this.listener = listener;
        // Buttons are 10dp wide when the uppercase download label is longer than 5 characters,
        // 20dp otherwise.
        int horizontalPadding = App.getInstance().getString(R.string.download).toUpperCase().length() > 5 ? 10 : 20;
        ButtonLabel.Builder builder = new ButtonLabel.Builder()
                .setTextSize(AppUtils.spToPx(App.getInstance(), 14))
                .setTextColor(Color.WHITE)
                .setPadding(AppUtils.dpToPx(App.getInstance(), horizontalPadding));
        normalLabel = builder
                .setText(App.getInstance().getString(R.string.download).toUpperCase())
                .setBackgroundColor(Color.parseColor("#C6C6C6"))
                .build();
        // Reuses the same builder, so alertLabel keeps the text size, color and width set above.
        // Only its text and background change.
        alertLabel = builder
                .setText(App.getInstance().getString(R.string.softwareError).toUpperCase())
                .setBackgroundColor(Color.parseColor("#FE0000"))
                .build();
    }

    /**
     * Updates the cached status value for the file at the given URL.
     *
     * @param url target file URL.
     * @param status new status value.
     */
    private void updateStatus(String url, int status) {
        if (TextUtils.isEmpty(url)) return;
        for (int index = 0; index < items.size(); index++) {
            if (url.equals(items.get(index).getUrl())) {
                items.get(index).setStatus(status);
                notifyItemChanged(index);
                return;
            }
        }
    }

    /**
     * Forwards a row click to the listener.
     *
     * @param item clicked row item.
     * @param view clicked row view.
     */
    private void handleItemClick(CloudAudioItem item, View view) {
        if (listener != null) {
            listener.itemClick(item);
        }
    }

    public interface DownloadListener {
        void onLoadMoreList();

        void downLoadFile(String url, String fileName);

        void start(String url);

        void stop(String url);

        void play(String url, String fileName);

        void itemClick(CloudAudioItem item);
    }

    public void addItems(List<CloudAudioItem> pageItems) {
        if (pageItems == null) return;
        items.addAll(pageItems);
        // Page size is 20. A page of 20 or more keeps loading; for example a page of 19 ends the
        // list.
        hasMore = pageItems.size() >= 20;
        notifyDataSetChanged();
    }

    /**
     * Returns the item at the given position.
     *
     * @param position list position.
     * @return matching item, or {@code null} when out of range.
     */
    public CloudAudioItem getItem(int position) {
        return items.size() > position ? items.get(position) : null;
    }

    /**
     * Removes rows whose identifiers are included in the provided list.
     *
     * @param ids identifiers to remove.
     */
    public void removeByIds(List<Long> ids) {
        // For each id, only the first matching row is removed. Ids with no row are skipped. Each
        // removal is reported at the index it had at that moment.
        for (int listIndex = 0; listIndex < ids.size(); listIndex++) {
            for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
                if (ids.get(listIndex).longValue() == items.get(itemIndex).getId()) {
                    items.remove(itemIndex);
                    notifyItemRemoved(itemIndex);
                    break;
                }
            }
        }
    }

    /**
     * Marks the file at the given URL as completed.
     *
     * @param url target file URL.
     */
    public void markCompleted(String url) {
        if (TextUtils.isEmpty(url)) return;
        // Status codes: 0 not downloaded, 1 pending, 2 completed, 3 failed, 4 playing, 5 stopped.
        // The click switch in onBindViewHolder depends on them.
        updateStatus(url, 2);
    }

    /**
     * Marks the file at the given URL as failed.
     *
     * @param url target file URL.
     */
    public void markFailed(String url) {
        if (TextUtils.isEmpty(url)) return;
        updateStatus(url, 3);
    }

    /**
     * Marks the file at the given URL as pending.
     *
     * @param url target file URL.
     */
    public void markPending(String url) {
        if (TextUtils.isEmpty(url)) return;
        updateStatus(url, 1);
    }

    /**
     * Marks playback state for the file at the given URL.
     *
     * @param url target file URL.
     * @param isPlaying playback flag.
     */
    public void markActive(String url, boolean isPlaying) {
        if (TextUtils.isEmpty(url)) return;
        if (isPlaying) {
            updateStatus(url, 4);
            return;
        }
        updateStatus(url, 5);
    }

    /**
     * Replaces the adapter data with a new page of results.
     *
     * @param pageItems new rows.
     */
    public void replaceItems(List<CloudAudioItem> pageItems) {
        // A null page leaves the rows unchanged. Otherwise the rows are copied into the adapter's
        // own list, so the caller's list is not held.
        if (pageItems == null) return;
        items.clear();
        items.addAll(pageItems);
        hasMore = pageItems.size() >= 20;
        notifyDataSetChanged();
    }

    /**
     * Updates the progress value for the file at the given URL.
     *
     * @param url target file URL.
     * @param progress latest progress value.
     */
    public void updateProgress(String url, int progress) {
        if (TextUtils.isEmpty(url)) return;
        for (int index = 0; index < items.size(); index++) {
            if (url.equals(items.get(index).getUrl())) {
                items.get(index).setProgress(progress);
                notifyItemChanged(index);
                return;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == items.size() ? loadMoreType : itemType;
    }

    @Override
    @SuppressLint("CheckResult")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DownloadViewHolder) {
            DownloadViewHolder itemHolder = (DownloadViewHolder) holder;
            CloudAudioItem item = items.get(position);
            // Labels are cleared and re-added on every bind because holders are reused. Normal
            // rows get both labels; other rows get only the alert.
            if (item.isNormalState()) {
                itemHolder.clearButtons();
                itemHolder.addButton(normalLabel);
                itemHolder.addButton(alertLabel);
            } else {
                itemHolder.clearButtons();
                itemHolder.addButton(alertLabel);
            }
            itemHolder.binding.titleView.setText(item.getTitle());
            itemHolder.binding.subtitleView.setText(item.getSubtitle());
            itemHolder.binding.progressView.setState(item.getStatus());
            itemHolder.binding.progressView.setProgress(item.getProgress());
            RxViews.clicks(itemHolder.binding.progressView).subscribe(new Consumer<View>() {
                @Override
                public void accept(View view) {
                    // Rows without a URL ignore button clicks.
                    if (TextUtils.isEmpty(item.getUrl())) return;

                    // the current status decides which action the button triggers
                    switch (item.getStatus()) {
                        case 1:
                            if (listener != null) {
                                listener.stop(item.getUrl());
                            }
                            break;
                        case 2:
                        case 5:
                        case 4:
                            if (listener != null) {
                                listener.play(item.getUrl(), item.getFileName());
                            }
                            break;
                        case 0:
                            if (listener != null) {
                                listener.downLoadFile(item.getUrl(), item.getFileName());
                            }
                            break;
                        case 3:
                            if (listener != null) {
                                listener.start(item.getUrl());
                            }
                            break;
                    }
                }
            });
            // The item is fixed at bind time. Each bind adds another subscription to the reused
            // root view.
            RxViews.clicks(itemHolder.binding.getRoot()).subscribe(view -> handleItemClick(item, view));
        } else {
            LoadMoreViewHolder loadMoreHolder = (LoadMoreViewHolder) holder;
            if (hasMore) {
                loadMoreHolder.binding.leftLayout.setVisibility(View.VISIBLE);
                loadMoreHolder.binding.rightLayout.setVisibility(View.GONE);
                // Requests the next page on every footer bind while hasMore is true.
                if (listener != null) listener.onLoadMoreList();
            } else {
                loadMoreHolder.binding.leftLayout.setVisibility(View.GONE);
                loadMoreHolder.binding.rightLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == loadMoreType) {
            return new LoadMoreViewHolder(RelativeRowBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }
        return new DownloadViewHolder(DownloadItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    public class LoadMoreViewHolder extends BaseViewHolder {
        RelativeRowBinding binding;

        /**
         * Creates a new footer holder.
         *
         * @param binding footer binding.
         */
        public LoadMoreViewHolder(RelativeRowBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    public class DownloadViewHolder extends BaseViewHolder {
        DownloadItemBinding binding;

        /**
         * Creates a new file holder.
         *
         * @param binding file row binding.
         */
        public DownloadViewHolder(DownloadItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
