/*
 * Displays a list of ItemType entries in a RecyclerView. Each row is inflated from device_item and
 * shows either an icon or a numeric count, depending on the entry's type id. The list and the
 * click listener are supplied once through the constructor. Row taps are forwarded to the listener
 * with the ItemType at the bound position.
 */
package app.ui.list;

import app.model.ItemType;
import rx.RxViews;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralebex.dralebex.R;

import java.util.List;

public class IconCountAdapter extends RecyclerView.Adapter<IconCountAdapter.IconCountViewHolder> {
    private List<ItemType> items;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(ItemType item);
    }

    public IconCountAdapter(List<ItemType> items, OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    class IconCountViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView countView;

        public IconCountViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_item_icon);
            countView = itemView.findViewById(R.id.tvCount);
        }
    }

    /**
     * Looks the item up by the position captured at bind time, so it reports whatever entry sits
     * at that index in items when the tap arrives. With a null listener, taps do nothing.
     */
    private void onItemClicked(int position, View view) {
        if (listener != null) {
            listener.onItemClick(items.get(position));
        }
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(IconCountViewHolder holder, final int position) {
        // Type id 0 shows the icon and hides the count, and any other id does the reverse.
        // INVISIBLE rather than GONE keeps the space of both views reserved, so the row layout
        // does not shift.
        if (items.get(position).getTypeId() == 0) {
            holder.iconView.setVisibility(View.VISIBLE);
            holder.countView.setVisibility(View.INVISIBLE);
        } else {
            holder.iconView.setVisibility(View.INVISIBLE);
            holder.countView.setVisibility(View.VISIBLE);

        }
        // The count is set even when it is hidden; an id of 3 is shown as "3".
        holder.countView.setText("" + ((int) items.get(position).getTypeId()));

        RxViews.clicks(holder.itemView).subscribe(view -> onItemClicked(position, view));

    }

    @Override
    public IconCountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_item, parent, false);
        return new IconCountViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        if (items == null) {
            return 0;
        }
        return items.size();
    }
}
