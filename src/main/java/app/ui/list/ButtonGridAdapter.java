package app.ui.list;

import app.model.ControlButton;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralebex.dralebex.R;

import java.util.List;

/**
 * Grid of control buttons. Each button's background and label come from a ControlButton.
 */
public class ButtonGridAdapter extends RecyclerView.Adapter<ButtonGridAdapter.ButtonViewHolder> {

    private List<ControlButton> items;
    private ButtonClickListener listener;
    private boolean enabled = false;
    private boolean editing = false;

    /**
     * Creates an adapter backed by the provided control buttons.
     *
     * @param items control buttons to render.
     * @param listener callback invoked for each bound button.
     */
    public ButtonGridAdapter(List<ControlButton> items, ButtonClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public interface ButtonClickListener {
        void onItemClick(ControlButton item, Button button);
    }

    /**
     * Returns whether the adapter is currently in edit mode.
     *
     * @return {@code true} when control editing is active.
     */
    public boolean isEditing() {
        return editing;
    }

    @Override
    public void onBindViewHolder(ButtonViewHolder holder, int position) {
        ControlButton item = items.get(position);
        // getIcon is used as a drawable resource id.
        holder.getButton().setBackgroundResource(item.getIcon());
        holder.getLabel().setText(items.get(position).getLabel());
        // The tag carries the adapter position, so a listener can tell which button it got.
        holder.getButton().setTag(position);
        // Disabled buttons are dimmed to alpha 155; enabled ones are fully opaque at 255.
        if (enabled) {
            holder.getButton().setEnabled(true);
            holder.getButton().getBackground().setAlpha(255);
        } else {
            holder.getButton().setEnabled(false);
            holder.getButton().getBackground().setAlpha(155);
        }
        // Called on every bind, not on click. The listener receives the button so it can attach
        // its own handling.
        if (listener != null) {
            listener.onItemClick(item, holder.getButton());
        }
    }

    @Override
    public ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_button, parent, false);
        return new ButtonViewHolder(view);
    }

    /**
     * Enables or disables control editing.
     *
     * @param value {@code true} to enter editing mode.
     */
    public void setEditing(boolean value) {
        // Only stores the flag for isEditing; nothing is redrawn.
        this.editing = value;
    }

    /**
     * Replaces the displayed control buttons.
     *
     * @param items updated items.
     */
    public void setItems(List<ControlButton> items) {
        // Does not notify. New items appear only after a refresh, e.g. setListener.
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null list shows an empty grid.
        return items == null ? 0 : items.size();
    }

    /**
     * Sets the listener used by the buttons and refreshes the list.
     *
     * @param listener button listener.
     */
    public void setListener(ButtonClickListener listener) {
        this.listener = listener;
        notifyDataSetChanged();
    }

    /**
     * Enables or disables the control buttons.
     *
     * @param value {@code true} to enable the buttons.
     */
    public void setItemsEnabled(boolean value) {
        // Takes effect only on the next bind; no notify is sent here.
        enabled = value;
    }

    public class ButtonViewHolder extends RecyclerView.ViewHolder {

        private Button button;
        private TextView label;

        /**
         * Creates a new control button holder.
         *
         * @param view inflated card view.
         */
        public ButtonViewHolder(View view) {
            super(view);
            button = view.findViewById(R.id.btn_control);
            label = view.findViewById(R.id.labelView);
        }

        /**
         * Returns the control button.
         *
         * @return control button.
         */
        public Button getButton() {
            return button;
        }

        /**
         * Returns the control label.
         *
         * @return control label.
         */
        public TextView getLabel() {
            return label;
        }
    }
}
