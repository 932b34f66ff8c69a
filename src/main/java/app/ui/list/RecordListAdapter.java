/*
 * Shows a paged list of EventInfo records followed by one extra footer row. When there are no
 * records and no more pages, that row becomes an empty-state message. setItems replaces the first
 * page and appendItems adds later pages. Both recompute hasMore by comparing the last record's id
 * with the lastId cursor, mark the list loaded, rerun loadDetails on every record and rebind
 * everything. Binding the footer while hasMore is true asks the listener for the next page, so
 * scrolling to the end drives paging. Record rows show the time, name, status, a rotated thumbnail
 * and DownloadManager-driven progress, and report taps to the RecordActionListener.
 */
package app.ui.list;

import app.media.DateUtils;
import app.media.RotateTransformation;
import app.message.EventInfo;
import app.model.MediaFile;
import app.ui.binding.ItemBinding;
import app.ui.binding.RelativeRowBinding;
import app.ui.binding.TitleRowBinding;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.widget.ArcProgressView;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import app.download.DownloadManager;
import app.message.StatusDisplay;
import rx.RxViews;

public class RecordListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<EventInfo> items = new ArrayList<>();
    private RecordActionListener<EventInfo> listener;
    /**
     * Decides whether the footer requests another page or shows its end layout, and whether the
     * empty row can appear.
     */
    private boolean hasMore = false;
    /**
     * Stays false until the first setItems or appendItems call, so the empty row stays blank
     * instead of showing the no-message tip before any data arrives.
     */
    private boolean loaded = false;
    /**
     * Paging cursor from the last fetch. When it equals the id of the last held record, no more
     * pages are expected.
     */
    private long lastId = -1;

    public RecordListAdapter(Context context, RecordActionListener<EventInfo> listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Adds a fetched page after the current records, then recomputes hasMore. loadDetails runs
     * again over all records, not only the new ones, before a full rebind.
     */
    public void appendItems(List<EventInfo> list, long lastId, int newCount, int exception, boolean isCloud) {

        this.items.addAll(list);
        this.lastId = lastId;
        // Cloud pages: a nonzero newCount means more pages exist unless the last record's id
        // equals lastId (last id 42 with lastId 42 gives false). A newCount of 0 keeps the earlier
        // hasMore.
        if (isCloud) {

            if (items.size() > 0) {
                // With no new count the previous hasMore state is kept
                if (newCount != 0) {
                    hasMore = items.get(items.size() - 1).getId() != this.lastId;
                }
            } else {
                hasMore = false;
            }
        } else {
            if (items.size() > 0) {
                // Other pages: an exception code of 0 means no more pages; any other code falls
                // back to the same id comparison.
                hasMore = exception == 0 ? false : items.get(items.size() - 1).getId() != this.lastId;
            } else {
                hasMore = false;
            }

        }
        loaded = true;


        for (int i = 0; i < items.size(); i++) {
            items.get(i).loadDetails();
        }
        notifyDataSetChanged();

    }

    public int getRecordCount() {
        return items.size();
    }

    /**
     * Compares uids with == and returns the index of the first match, or -1.
     */
    public int indexOfItem(EventInfo newItem){
        for (int i = 0; i < items.size(); i++) {
            if (newItem.getUid()==items.get(i).getUid()){
                return i;
            }
        }
        return -1;
    }

    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        private final RelativeRowBinding binding;

        public LoadingViewHolder(RelativeRowBinding binding) {
            super((binding.getRoot()));
            this.binding = binding;
        }


    }

    static class EmptyViewHolder extends RecyclerView.ViewHolder {
        private final TitleRowBinding binding;

        public EmptyViewHolder(TitleRowBinding binding) {
            super((binding.getRoot()));
            this.binding = binding;
        }


    }

    /**
     * Returns null when there are no records.
     */
    public EventInfo getLastItem() {
        if (items.size() == 0) {
            return null;
        } else {
            return items.get(items.size() - 1);
        }

    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made through it are not
     * announced to the RecyclerView.
     */
    public List<EventInfo> getItems() {
        return items;
    }

    /**
     * A position at or past the end of the records, including the footer's position, gives null.
     */
    public EventInfo getItemAt(int position) {
        if (items.size() > position) {
            return items.get(position);
        }
        return null;

    }


    static class ItemViewHolder extends RecyclerView.ViewHolder {
        private final ItemBinding binding;

        public ItemViewHolder(ItemBinding binding) {
            super((binding.getRoot()));
            this.binding = binding;
        }


    }

    /**
     * Removes only the first record with this id and notifies just that row, so later rows and the
     * footer shift without a full rebind.
     */
    public void removeItemById(long id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) {
                items.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }

    }

    /**
     * An empty data list keeps the current records instead of clearing them. A non-empty one
     * becomes the backing list itself.
     */
    public void setItems(List<EventInfo> data, long lastId, int newCount, int exception) {
        if (data.size() != 0) {
            this.items = data;
        }
        this.lastId = lastId;
        if (items.size() > 0) {
            // With lastId 0, newCount decides, and any nonzero count means more pages. Otherwise
            // more pages exist until the last record's id reaches lastId.
            if (lastId == 0) {
                hasMore = newCount == 0 ? false : true;
            } else {
                hasMore = (items.get(items.size() - 1).getId() != this.lastId);
            }
        } else {
            // With no records, an exception code of 0 means more pages only if newCount is
            // positive. Any other code keeps hasMore true, so the footer keeps asking instead of
            // the empty row appearing.
            hasMore = exception == 0 ? newCount > 0 : true;
        }
        loaded = true;


        for (int i = 0; i < items.size(); i++) {
            items.get(i).loadDetails();
        }
        notifyDataSetChanged();

    }

    /**
     * Task state 5 reads the event's own video file. With a known size and some progress, the view
     * shows state 3 at that progress, otherwise state 0; without a file, the view is hidden and
     * disabled. State 4 shows state 3 with the manager's progress, and every other state shows
     * state 1.
     */
    public void bindProgress(ArcProgressView progressView, EventInfo event) {
        int state = DownloadManager.getInstance().getTaskState(event);
        switch (state) {
            case 5:

                MediaFile file = event.getVideoFile();
                if (file != null) {
                    if (file.getTotalSize() > 0 && file.getProgress() > 0) {
                        progressView.setState(3).setProgress(file.getProgress());
                    } else {
                        progressView.setState(0).setProgress((file.getProgress()));
                    }

                } else {
                    progressView.setVisibility(View.INVISIBLE);
                    progressView.setEnabled(false);
                }
                break;
            case 4:
                float p = DownloadManager.getInstance().getTaskProgress(event);
                progressView.setState(3).setProgress((p));
                break;
            default:
                progressView.setState(1).setProgress(DownloadManager.getInstance().getTaskProgress(event));
                break;
        }

    }

    /**
     * Sets the remark on every record matching the user id, device uid and member type, then
     * reruns loadDetails on all records before a full rebind.
     */
    public void updateRemark(String deviceId, String deviceUid, int channel, String newRemark) {

        for (EventInfo eventInfo : items) {
            if (eventInfo.getEventUserId().equals(deviceId) && eventInfo.getDeviceUid().equals(deviceUid) && channel == eventInfo.getMemberType()) {
                eventInfo.setRemarks(newRemark);
            }

        }

        for (int i = 0; i < items.size(); i++) {
            items.get(i).loadDetails();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One slot beyond the records is reserved for the footer, so an empty list still has one
        // row.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {

        // Type 2 (empty row) is used only when there are no records and no more pages. Otherwise
        // the last slot is type 1 (footer) and the rest are type 0; for example, 3 records give
        // types 0, 0, 0, 1.
        if (items.isEmpty() && !hasMore) {
            return 2;
        } else {
            return position == items.size() ? 1 : 0;
        }

    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position) {

        if (baseHolder instanceof EmptyViewHolder) {
            if (loaded) {
                ((EmptyViewHolder) baseHolder).binding.titleView.setText(R.string.no_message_tip);
            } else {
                ((EmptyViewHolder) baseHolder).binding.titleView.setText("");
            }
            return;
        }
        if (baseHolder instanceof LoadingViewHolder) {
            // At the end of the data, the right layout is shown instead of the left, and no page
            // is requested.
            if (!hasMore) {

                ((LoadingViewHolder) baseHolder).binding.leftLayout.setVisibility(View.GONE);
                ((LoadingViewHolder) baseHolder).binding.rightLayout.setVisibility(View.VISIBLE);
                return;
            }
            // While the first page is still loading, the left layout stays hidden because there
            // are no records yet.
            if (items.size() == 0) {
                ((LoadingViewHolder) baseHolder).binding.leftLayout.setVisibility(View.GONE);
            } else {
                ((LoadingViewHolder) baseHolder).binding.leftLayout.setVisibility(View.VISIBLE);
            }
            ((LoadingViewHolder) baseHolder).binding.rightLayout.setVisibility(View.GONE);

            // Every bind of the footer while hasMore is true calls onLoadMore, so a later rebind
            // that leaves hasMore true requests again.
            if (listener != null) {
                listener.onLoadMore();
            }
            return;
        }
        if (!(baseHolder instanceof ItemViewHolder)) {
            return;
        }
        ItemViewHolder viewHolder = (ItemViewHolder) baseHolder;
        EventInfo event = items.get(position);

        // Progress is shown and enabled only for video status 1 on a device App reports as
        // connected. bindProgress can still hide it in state 5 when there is no file.
        if (event.getVideoStatus() == 1 && App.isDeviceConnected(event.getDeviceUid())) {
            viewHolder.binding.progressView.setVisibility(View.VISIBLE);
            viewHolder.binding.progressView.setEnabled(true);
        } else {
            viewHolder.binding.progressView.setVisibility(View.INVISIBLE);
            viewHolder.binding.progressView.setEnabled(false);
        }

        viewHolder.binding.tvTime.setText(DateUtils.formatTime(event.getTimeStamp()));
        String name = App.getDisplayName(event.getDeviceUid()) + event.getDeviceSuffix();

        viewHolder.binding.tvName.setText(name);
        StatusDisplay statusDisplay = EventInfo.getStatusDisplay(event);


        viewHolder.binding.tvStatus.setText(statusDisplay.title);
        bindProgress(viewHolder.binding.progressView, event);

        // The thumbnail is rotated by the event's orientation, and the status icon serves as both
        // placeholder and error image. A tenth-size thumbnail request loads first.
        Glide.with(context).load(event.getImageUrl()).apply(((RequestOptions) RequestOptions.bitmapTransform(new RotateTransformation(event.getOrientation()))
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).placeholder(statusDisplay.iconRes))
                .error(statusDisplay.iconRes)
        ).thumbnail(0.1f).into(viewHolder.binding.ivThumbnail);

        // Only type "10" events make the whole row open the file for their device uid. For other
        // types the row's click listener is cleared, so a reused holder does not keep an earlier
        // handler.
        if (event.getType().equals("10")) {
            RxViews.clicks(viewHolder.binding.getRoot()).subscribe(new Consumer<View>() {
                @Override
                public void accept(View view) {
                    if (listener != null) {
                        listener.onFileSelected(event.getDeviceUid());
                    }
                }
            });
        } else {
            viewHolder.binding.getRoot().setOnClickListener(null);
        }


        // Both long-press handlers read the holder's current position, report that record and
        // return false, so the press is not marked as consumed.
        viewHolder.binding.getRoot().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                int pos = viewHolder.getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) {
                    listener.onItemLongClick(items.get(pos));
                }
                return false;
            }
        });
        viewHolder.binding.ivThumbnail.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                int pos = viewHolder.getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) {
                    listener.onItemLongClick(items.get(pos));
                }
                return false;
            }
        });
        // Thumbnail taps open the file for type "10" events; for other types they report the
        // current position as an action click.
        RxViews.clicks(viewHolder.binding.ivThumbnail).subscribe(new Consumer<View>() {
            @Override
            public void accept(View view) {
                if (event.getType().equals("10")) {
                    if (listener != null) {
                        listener.onFileSelected(event.getDeviceUid());
                    }
                } else {
                    if (listener != null && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        listener.onActionClick(viewHolder.getAdapterPosition());
                    }
                }

            }
        });
        // Progress taps report the current position through onItemClick, and are ignored while the
        // row has no position.
        RxViews.clicks(viewHolder.binding.progressView).subscribe(new Consumer<View>() {
            @Override
            public void accept(View view) {
                if (listener != null && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemClick(viewHolder.getAdapterPosition());
                }
            }
        });


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 1 and 2 from getItemViewType map to the footer and empty layouts; any other type
        // is a record row.
        if (viewType == 1) {
            return new LoadingViewHolder(RelativeRowBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        } else if (viewType == 2) {
            return new EmptyViewHolder(TitleRowBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        } else {
            return new ItemViewHolder(ItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));

        }

    }

}
