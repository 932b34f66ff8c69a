/*
 * Shows a list of DownloadProgress records, followed by one footer row. While more records are
 * expected, the footer shows one layout and asks the listener for them; otherwise it shows another
 * layout. setRecords replaces the list and appendRecords adds to it. Both drop later entries whose
 * id repeats an earlier one, and both set hasMore from the size of the incoming batch. Rows are
 * found by id in updateStatus, indexOfId and removeRecord. A tap on a row's load view acts on the
 * record's status at that moment, and the swipe buttons come from the record's deletable flag and
 * readOnly.
 */
package app.ui.list;

import app.media.AppUtils;
import download.DownloadProgress;
import app.ui.binding.LoadRowBinding;
import app.ui.binding.RelativeRowBinding;
import swipe.BaseViewHolder;
import swipe.ButtonLabel;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * May be null; every callback below checks it first.
     */
    private AudioActionListener actionListener;
    private List<DownloadProgress> records = new ArrayList<>();

    private boolean readOnly;
    /**
     * True when the last batch had 20 or more records. It starts true, so the first footer bind
     * asks for more.
     */
    private boolean hasMore = true;

    /**
     * View type codes: 0 for a record row, 1 for the footer at position records.size().
     */
    private final int itemViewType = 0;
    private final int loadMoreViewType = 1;

    public final ButtonLabel normalText;
    public final ButtonLabel errorText;


    public AudioListAdapter(AudioActionListener actionListener, boolean readOnly) {
        this.actionListener = actionListener;
        this.readOnly = readOnly;
        // Named fontSize but used as padding in dp. An upper-cased delete label longer than five
        // characters, for example six letters, gets 10dp; shorter labels get 20dp.
        int fontSize = App.getInstance().getString(R.string.delete).toUpperCase().length() > 5 ? 10 : 20;
        // Both labels are built from this one builder. errorText sets only new text and a new
        // background, so it keeps the text size, white colour and padding set here.
        ButtonLabel.Builder builder = new ButtonLabel.Builder()
                .setTextSize(AppUtils.spToPx(App.getInstance(), 14))
                .setTextColor(Color.WHITE)
                .setPadding(AppUtils.dpToPx(App.getInstance(), fontSize));
        normalText = builder.setText(App.getInstance().getString(R.string.delete).toUpperCase()).setBackgroundColor(Color.parseColor("#C6C6C6")).build();
        errorText = builder.setText(App.getInstance().getString(R.string.Retry).toUpperCase()).setBackgroundColor(Color.parseColor("#FE0000")).build();
    }

    /**
     * Changes only the first record with this id and refreshes just that row; an unknown id
     * changes nothing.
     */
    private void updateStatus(String id, int status) {
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).getId().equals(id)) {
                records.get(i).setStatus(status);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Walks from the end, so a removal at i never shifts the earlier indexes still to be checked,
     * and keeps the earliest copy of each id. For example, ids [a, b, a, c] become [a, b, c].
     */
    private void removeDuplicates() {
        if (records != null) {
            for (int i = records.size() - 1; i >= 1; i--) {
                DownloadProgress data1 = records.get(i);
                for (int j = i - 1; j >= 0; j--) {
                    DownloadProgress data2 = records.get(j);
                    if (data2.getId().equals(data1.getId())) {
                        records.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * A null batch is ignored and hasMore is left as it was.
     */
    public void appendRecords(List<DownloadProgress> newRecords) {
        if (newRecords == null) {
            return;
        }
        this.records.addAll(newRecords);
        removeDuplicates();
        // hasMore uses the batch size before duplicates are dropped, so 20 new records that were
        // all duplicates still leave hasMore true.
        if (newRecords != null && newRecords.size() >= 20) {
            hasMore = true;
        } else {
            hasMore = false;
        }
        notifyDataSetChanged();
    }

    /**
     * Positions at or past the end, including the footer position, return null.
     */
    public DownloadProgress getRecord(int position) {
        if (records.size() > position) {
            return records.get(position);
        }
        return null;
    }

    /**
     * First index with this id, or -1 when none matches.
     */
    public int indexOfId(String id) {
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches by id rather than by object and removes only the first match.
     */
    public void removeRecord(DownloadProgress record) {
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).getId().equals(record.getId())) {
                records.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    /**
     * True maps to status 4 and false to status 5; on a tap, both statuses call play.
     */
    public void setDownloadStatus(String id, boolean status) {
        if (status) {
            updateStatus(id, 4);
        } else {
            updateStatus(id, 5);
        }
    }

    /**
     * The adapter keeps its own list and copies the given elements into it, so later changes to
     * the passed list are not seen. A null list is ignored and the current list is kept.
     */
    public void setRecords(List<DownloadProgress> records) {
        if (records == null) {
            return;
        }
        System.out.println("数据：" + new Gson().toJson(records));
        this.records.clear();
        this.records.addAll(records);
        removeDuplicates();
        if (records != null && records.size() >= 20) {
            hasMore = true;
        } else {
            hasMore = false;
        }
        notifyDataSetChanged();

    }

    @Override
    public int getItemCount() {
        // One more than the record count, for the footer, so an empty list still shows the footer.
        return records.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == records.size()) {
            return loadMoreViewType;
        } else {
            return itemViewType;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

        // Any holder that is not a record row is treated as the footer.
        if (viewHolder instanceof AudioItemViewHolder) {
            AudioItemViewHolder holder = (AudioItemViewHolder) viewHolder;
            DownloadProgress record = records.get(i);

            // Buttons are cleared in both branches because a reused holder may still carry the
            // previous record's buttons. Deletable records get normalText, plus errorText unless
            // readOnly; other records get only errorText, and no button at all when readOnly.
            if (record.isDeletable()) {
                holder.clearButtons();
                holder.addButton(normalText);
                if (!readOnly) {
                    holder.addButton(errorText);
                }
            } else {
                holder.clearButtons();
                if (!readOnly) {
                    holder.addButton(errorText);
                }
            }

            holder.binding.titleView.setText(record.getTitle());
            holder.binding.detailView.setText(record.getName());

            holder.binding.loadView.setModeAndProgress(record.getStatus(), record.getProgress());

            holder.binding.loadView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The status is read at tap time, not bind time. Statuses 0 and 3 start a
                    // download, 1 stops it, and 2, 4 and 5 play; any other value does nothing.
                    switch (record.getStatus()) {
                        case 0:
                        case 3:
                            if (actionListener != null) {
                                actionListener.downLoadFile(v, record);
                            }
                            break;
                        case 1:
                            if (actionListener != null) {
                                actionListener.stopDownLoadFile(record);
                            }
                            break;
                        case 4:
                        case 5:
                        case 2:
                            if (actionListener != null) {
                                actionListener.play(record.getId(), record.getPlayPath());
                            }
                            break;
                        default:
                            break;
                    }

                }
            });

            holder.binding.getRoot().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.itemClick(record);
                    }
                }
            });

        } else {
            LoadMoreViewHolder holder = (LoadMoreViewHolder) viewHolder;
            // Every bind of the footer while hasMore is true calls onLoadMoreList.
            if (hasMore) {
                holder.binding.leftLayout.setVisibility(View.VISIBLE);
                holder.binding.rightLayout.setVisibility(View.GONE);
                if (actionListener != null) {
                    actionListener.onLoadMoreList();
                }
            } else {
                holder.binding.leftLayout.setVisibility(View.GONE);
                holder.binding.rightLayout.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // View type 1 inflates the footer layout; any other value gets a record row.
        if (i == loadMoreViewType) {
            RelativeRowBinding binding = RelativeRowBinding.inflate(LayoutInflater.from(viewGroup.getContext()), viewGroup, false);
            LoadMoreViewHolder holder = new LoadMoreViewHolder(binding);
            return holder;
        } else {
            LoadRowBinding binding = LoadRowBinding.inflate(LayoutInflater.from(viewGroup.getContext()), viewGroup, false);
            AudioItemViewHolder holder = new AudioItemViewHolder(binding);
            return holder;
        }

    }


    public class AudioItemViewHolder extends BaseViewHolder {
        LoadRowBinding binding;

        public AudioItemViewHolder(@NonNull LoadRowBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

    }

    /**
     * Row actions and requests for more records, fired from the click handlers and the footer bind
     * above.
     */
    public interface AudioActionListener {
        void downLoadFile(View view, DownloadProgress file);

        void stopDownLoadFile(DownloadProgress file);

        void play(String fileId, String playPath);

        void itemClick(DownloadProgress file);

        void onLoadMoreList();
    }


    public class LoadMoreViewHolder extends BaseViewHolder {

        RelativeRowBinding binding;

        public LoadMoreViewHolder(@NonNull RelativeRowBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
