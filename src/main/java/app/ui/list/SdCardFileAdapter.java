/*
 * Lists CheckedItem entries, each wrapping a DownloadProgress, as rows with a name, a progress bar
 * and a detail text. The detail text is chosen at bind time from the item's checked flag and from
 * the playing item of the static SdCardListFragment.sdcardAudioManager. When tapped, that same
 * text decides whether the manager gets togglePlay or handleCanceled. Taps on the icon go to an
 * OnItemClickListener with the item. findPosition matches items by the id of their
 * DownloadProgress.
 */
package app.ui.list;

import app.model.CheckedItem;
import rx.RxViews;
import download.DownloadProgress;
import app.ui.binding.ProgressRowBinding;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.fragment.SdCardListFragment;

import java.util.List;

public class SdCardFileAdapter extends RecyclerView.Adapter<SdCardFileAdapter.SdCardViewHolder> {

    /**
     * The caller's own list, not a copy; it may be null, which getItemCount treats as empty.
     */
    private List<CheckedItem> items;

    private OnItemClickListener listener;

    public SdCardFileAdapter(List<CheckedItem> items, OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }


    public static class SdCardViewHolder extends RecyclerView.ViewHolder {
        ProgressRowBinding binding;

        public SdCardViewHolder(@NonNull ProgressRowBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }


    }


    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(@NonNull SdCardViewHolder holder, int position) {

        DownloadProgress downloadProgress = items.get(position).getItem();


        holder.binding.titleView.setText(downloadProgress.getName());
        // Progress is multiplied by 100 and truncated, so 0.456 shows as 45.
        holder.binding.progressBar.setProgress((int) (downloadProgress.getProgress() * 100));

        // Each bind makes a new subscription and does not keep its result, which the CheckResult
        // suppression covers. The click uses the position captured at bind time.
        RxViews.clicks(holder.binding.iconView).subscribe(v -> {
            onItemClicked(position, v);
        });

        // Checked items show the canceled text. Otherwise the row shows stop_play when its id
        // matches the manager's playing item, and pause when it does not match or there is no
        // manager.
        if (items.get(position).isChecked()) {
            holder.binding.detailView.setText(App.getInstance().getString(R.string.canceled));
        } else {
            DownloadProgress device = SdCardListFragment.sdcardAudioManager != null ? SdCardListFragment.sdcardAudioManager.getPlayingItem() : null;

            if (device != null && device.getId().equals(downloadProgress.getId())) {
                holder.binding.detailView.setText(App.getInstance().getString(R.string.stop_play));
            } else {
                holder.binding.detailView.setText(App.getInstance().getString(R.string.pause));
            }
        }

        holder.binding.detailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The action is chosen by comparing the shown text with the localized strings, so
                // the text set above carries the row's state. stop_play and pause both toggle
                // playback.
                String buttonText = holder.binding.detailView.getText().toString();
                if (buttonText.equals(App.getInstance().getString(R.string.stop_play)) || buttonText.equals(App.getInstance().getString(R.string.pause))) {
                    if (SdCardListFragment.sdcardAudioManager != null) {
                        SdCardListFragment.sdcardAudioManager.togglePlay(downloadProgress);
                    }
                } else if (buttonText.equals(App.getInstance().getString(R.string.canceled))) {
                    if (SdCardListFragment.sdcardAudioManager != null) {
                        SdCardListFragment.sdcardAudioManager.handleCanceled(downloadProgress);
                    }

                }

            }
        });

    }

    @Override
    public SdCardViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        ProgressRowBinding binding = ProgressRowBinding.inflate(LayoutInflater.from(viewGroup.getContext()), viewGroup, false);
        SdCardViewHolder holder = new SdCardViewHolder(binding);

        return holder;

    }


    /**
     * A null list gives 0 rows; onBindViewHolder and findPosition still expect a non-null list.
     */
    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else return 0;
    }


    private void onItemClicked(int position, View v) {
        if (listener != null) {
            listener.onItemClick(items.get(position));
        }
    }

    /**
     * First index whose item has the same id, or -1 for a null item or no match.
     */
    public int findPosition(DownloadProgress item) {
        if (item == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (item.getId().equals(items.get(i).getItem().getId())) {
                return i;
            }
        }
        return -1;
    }

    public interface OnItemClickListener {
        void onItemClick(CheckedItem item);
    }

}
