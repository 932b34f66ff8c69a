/*
 * Shows device items as cards whose look depends on whether each item is active. Active cards show
 * the active label, the cycle description and the date range on one background. Inactive cards
 * show fixed inactive texts on another background. Only the value view is tappable, and a tap
 * passes the item at the holder's current position to the listener. The adapter owns its list, and
 * replaceItems copies the given items into it.
 */
package app.ui.list;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.model.DeviceItem;
import app.ui.binding.CardItemBinding;

import com.dralebex.dralebex.R;

import rx.RxViews;

import java.util.ArrayList;
import java.util.List;

public class ToggleItemAdapter extends RecyclerView.Adapter<ToggleItemAdapter.ToggleViewHolder> {

    private OnItemClickListener listener;
    /**
     * Created once in the constructor and never reassigned. replaceItems refills it in place.
     */
    private List<DeviceItem> items;

    public ToggleItemAdapter(OnItemClickListener listener) {
        items = new ArrayList<>();
        this.listener = listener;
    }

    @Override
    public ToggleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CardItemBinding binding = CardItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new ToggleViewHolder(binding);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(final ToggleViewHolder holder, int position) {
        DeviceItem item = items.get(position);

        holder.binding.titleView.setText(item.getName());
        // Every view is set in both branches, so a recycled card keeps nothing from its previous
        // item.
        if (item.isActive()) {
            holder.binding.layout.setBackgroundResource(R.drawable.background_display);
            holder.binding.valueView.setText(R.string.button_active);
            holder.binding.subtitleView.setText(item.getCycleDescription());
            holder.binding.footerView.setText(item.getDateRange());
        } else {
            holder.binding.layout.setBackgroundResource(R.drawable.background_watermark);
            holder.binding.valueView.setText(R.string.button_inactive);
            holder.binding.subtitleView.setText(R.string.text_inactive);
            // Cleared explicitly so a card that was showing an active item's date range does not
            // keep it.
            holder.binding.footerView.setText("");
        }

        // Taps on the value view alone are routed to onItemClicked. The rest of the card does not
        // respond.
        RxViews.clicks(holder.binding.valueView).subscribe(view -> {
            onItemClicked(holder, view);
        });
    }

    private void onItemClicked(ToggleViewHolder holder, View view) {
        // The absolute position is read at tap time. NO_POSITION, for a row being removed, skips
        // the callback.
        int position = holder.getAbsoluteAdapterPosition();
        if (listener != null && position != RecyclerView.NO_POSITION) {
            listener.onClick(items.get(position));
        }
    }

    /**
     * Clears and then copies, so the caller's list is not kept. Passing the list returned by
     * getItems empties it before the copy, leaving no items.
     */
    public void replaceItems(List<DeviceItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ToggleViewHolder extends RecyclerView.ViewHolder {
        CardItemBinding binding;

        public ToggleViewHolder(CardItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    public interface OnItemClickListener {
        void onClick(DeviceItem item);
    }

    /**
     * Returns the internal list itself, so changes made through it show only after the adapter is
     * notified.
     */
    public List<DeviceItem> getItems() {
        return items;
    }
}
