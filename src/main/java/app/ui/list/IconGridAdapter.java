package app.ui.list;

import app.model.IconItem;
import rx.RxViews;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;

import java.util.List;

/**
 * Icon grid whose highlighted entries are chosen by a byte arriving through onByteReceived.
 */
public class IconGridAdapter extends RecyclerView.Adapter<IconGridAdapter.IconViewHolder> implements ByteListener {

    private List<IconItem> items;
    private IconClickListener listener;
    /**
     * -1 means no type is selected, so no icon is highlighted.
     */
    private byte selectedType = -1;

    /**
     * Creates an adapter backed by the provided icon items.
     *
     * @param items initially displayed icon items.
     * @param listener click callback for selection actions.
     */
    public IconGridAdapter(List<IconItem> items, IconClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public interface IconClickListener {
        void onIconClick(int position, IconItem item);
    }

    /**
     * Handles a selected icon item and forwards it to the callback.
     *
     * @param position clicked position within the list.
     * @param view clicked view.
     */
    private void onItemClick(int position, View view) {
        if (listener != null) {
            listener.onIconClick(position, items.get(position));
        }
    }

    /**
     * Returns the currently selected icon type marker.
     *
     * @return current selection byte.
     */
    public byte getSelectedType() {
        return selectedType;
    }

    @Override
    @SuppressLint("CheckResult")
    public void onBindViewHolder(IconViewHolder holder, int position) {
        // Matching rows with no selected icon (resource 0) tint the normal icon in the theme
        // color. Otherwise the selected icon is shown in white.
        if (selectedType != -1 && selectedType == items.get(position).getType()) {
            if (items.get(position).getSelectedIconRes() == 0) {
                holder.getIcon().setImageResource(items.get(position).getIconRes());
                holder.getIcon().setColorFilter(App.getInstance().getResources().getColor(R.color.appThemeColor));
            } else {
                holder.getIcon().setImageResource(items.get(position).getSelectedIconRes());
                holder.getIcon().setColorFilter(Color.WHITE);
            }
        } else {
            // Both tint and image are reset because holders are reused.
            holder.getIcon().setColorFilter(Color.WHITE);
            holder.getIcon().setImageResource(items.get(position).getIconRes());
        }
        // The position is captured at bind time. The item is looked up at click time, and a new
        // subscription is added on each bind.
        RxViews.clicks(holder.getContainer()).subscribe(v -> onItemClick(position, v));
    }

    @Override
    public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_icon, parent, false);
        return new IconViewHolder(view);
    }

    /**
     * Updates the click listener for the icon items.
     *
     * @param listener new click listener.
     */
    public void setListener(IconClickListener listener) {
        this.listener = listener;
    }

    public class IconViewHolder extends RecyclerView.ViewHolder {

        private View container;
        private ImageView icon;

        /**
         * Creates a new icon item holder.
         *
         * @param view inflated item view.
         */
        public IconViewHolder(View view) {
            super(view);
            container = view;
            icon = view.findViewById(R.id.icon);
        }

        /**
         * Returns the container view for the item.
         *
         * @return item container.
         */
        public View getContainer() {
            return container;
        }

        /**
         * Returns the icon view for the item.
         *
         * @return icon view.
         */
        public ImageView getIcon() {
            return icon;
        }
    }

    @Override
    public int getItemCount() {
        // items must be non-null; a null list throws here.
        return items.size();
    }

    @Override
    public void onByteReceived(byte b) {
        this.selectedType = b;
        // The selection can change any row, so the whole grid is redrawn.
        notifyDataSetChanged();
    }
}
