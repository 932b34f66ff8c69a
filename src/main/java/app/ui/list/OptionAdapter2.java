/*
 * Shows a fixed menu of options, each as a button with an icon background and a text label, and
 * reports taps to an OnOptionSelectedListener. The adapter itself is the click listener for every
 * button. Binding stores the row position in the button's tag, and onClick reads it back to pick
 * the option. The listener is looked up at tap time, so setSelectionListener can set or replace it
 * later.
 */
package app.ui.list;

import app.model.MenuOption;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralebex.dralebex.R;

import java.util.ArrayList;
import java.util.List;

public class OptionAdapter2 extends RecyclerView.Adapter<OptionAdapter2.OptionViewHolder>
        implements View.OnClickListener {

    private List<MenuOption> options = new ArrayList<MenuOption>();

    private OnOptionSelectedListener selectionListener;

    public OptionAdapter2(OnOptionSelectedListener selectionListener) {
        // Three entries are added here in this order, at positions 0, 1 and 2, and nothing else
        // changes the list.
        this.options.add(new MenuOption(R.drawable.map, R.string.Map, 1));
        this.options.add(new MenuOption(R.drawable.live, R.string.live_preview, 2));
        this.options.add(new MenuOption(R.drawable.menu_device_settings, R.string.Param_set, 3));
        this.selectionListener = selectionListener;
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.main_row, parent, false);
        OptionViewHolder viewHolder = new OptionViewHolder(view);
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(OptionViewHolder holder, int position) {
        MenuOption option = options.get(position);
        holder.getButton().setBackgroundResource(option.getIconRes());
        // 255 is the maximum alpha, so the background drawable is drawn fully opaque.
        holder.getButton().getBackground().setAlpha(255);
        holder.getLabel().setText(option.getTitleRes());
        // The tag holds the position at bind time; onClick casts it back to Integer.
        holder.getButton().setTag(position);
        holder.getButton().setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return options.size();
    }


    /**
     * Rebinds every row, although clicks already read the current listener on each tap.
     */
    public void setSelectionListener(OnOptionSelectedListener listener) {
        this.selectionListener = listener;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // For example, a tag of 2 selects options.get(2), the third entry.
        int position = (Integer) v.getTag();
        if (selectionListener != null) {
            selectionListener.onOptionSelected(position, options.get(position));
        }
    }

    public interface OnOptionSelectedListener {
        void onOptionSelected(int position, MenuOption option);
    }

    /**
     * Looks up the button and label once per inflated row so binding does not search the view
     * again.
     */
    public class OptionViewHolder extends RecyclerView.ViewHolder {

        private Button button;
        private TextView label;

        public OptionViewHolder(View view) {
            super(view);
            button = (Button) view.findViewById(R.id.button);
            label = (TextView) view.findViewById(R.id.label);
        }

        public Button getButton() {
            return button;
        }

        public TextView getLabel() {
            return label;
        }
    }
}
