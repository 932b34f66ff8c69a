/*
 * The selected row is the one whose uuid equals selectedId. updateItems replaces the list and the
 * selection together and rebinds every row, so the check mark moves only through that call. Until
 * the first updateItems, items is null and the list shows no rows.
 */
package app.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.model.DeviceItem;
import app.ui.binding.ItemBinding2;

import java.util.List;

/**
 * Adapter for a single-select list: shows item names, marks the selected
 * item with a check view and fires a callback on item click.
 */
public class SelectableListAdapter
        extends RecyclerView.Adapter<SelectableListAdapter.ItemViewHolder> {

    private String selectedId = "";
    /**
     * Null until updateItems is first called. getItemCount treats null as zero rows, so
     * onBindViewHolder is not reached before then.
     */
    private List<DeviceItem> items;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onClick(DeviceItem item);
    }

    public SelectableListAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemBinding2 binding = ItemBinding2.inflate(
                LayoutInflater.from(parent.getContext()), parent, false);
        return new ItemViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        DeviceItem item = items.get(position);

        // equals is called on each item's uuid, so every uuid must be non-null. A null selectedId
        // simply matches no row.
        if (item.getUuid().equals(selectedId)) {
            holder.binding.checkView.setVisibility(View.VISIBLE);
            holder.binding.titleView.setText(item.getName());
        } else {
            // INVISIBLE keeps the check view's space in the layout, so selected and unselected
            // rows keep the same shape.
            holder.binding.checkView.setVisibility(View.INVISIBLE);
            holder.binding.titleView.setText(item.getName());
        }

        // Hide the divider for the last item
        if (position == items.size() - 1) {
            holder.binding.dividerView.setVisibility(View.INVISIBLE);
        } else {
            // Set back explicitly because a recycled holder may still have its divider hidden from
            // when it was the last row.
            holder.binding.dividerView.setVisibility(View.VISIBLE);
        }

        // Attach click listener directly to the item view
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap arrives. A row that is being removed reports
                // NO_POSITION, and the tap is ignored.
                if (listener != null && holder.getAbsoluteAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onClick(items.get(holder.getAbsoluteAdapterPosition()));
                }
            }
        });
    }

    /**
     * The selection and the list are swapped before the full refresh, so the check marks and the
     * rows come from the same update.
     */
    public void updateItems(String selectedId, List<DeviceItem> items) {
        this.selectedId = selectedId;
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Reports zero rows while items is still null.
        return items == null ? 0 : items.size();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Gives access to checkView, titleView and dividerView for binding.
         */
        ItemBinding2 binding;

        public ItemViewHolder(ItemBinding2 binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

}
