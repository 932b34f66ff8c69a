/*
 * Lists selectable options in a RecyclerView, backed either by BytePair values or by DeviceRef
 * entries; the constructor used decides which through useFirstList. A byte passed to
 * onByteReceived becomes the selected value. A row whose value equals it (the BytePair first byte,
 * or the DeviceRef id narrowed to a byte) is drawn in the theme color, and other rows in white.
 * Focus switches a row to a second theme color until it is lost. Taps report the row's current
 * adapter position to the listener set through setOnOptionSelectedListener.
 */
package app.ui.list;

import app.model.BytePair;
import app.model.DeviceRef;
import rx.RxViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralebex.dralebex.R;

import java.util.ArrayList;
import java.util.List;

public class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder> implements ByteListener {
    private List<BytePair> items = new ArrayList<>();
    private List<DeviceRef> secondaryItems = new ArrayList<>();
    private Context context;
    /**
     * Holds 0 until onByteReceived is called, so a row whose value is 0 is highlighted from the
     * first bind.
     */
    private byte selectedValue;
    private boolean useFirstList;
    private OnOptionSelectedListener listener;

    /**
     * Static, so it is shared by every instance. onBindViewHolder compares it with each adapter's
     * own mode to choose between getLabelForType and getTextForType.
     */
    public static  int modeId=0;
    /**
     * Passed as the type argument to the text helpers; only getLabelForType reads it.
     */
    private String filterKey="";
    private int mode=0;

    /**
     * Only this constructor fills items and can enable the BytePair list; secondaryItems stays
     * empty.
     */
    public OptionAdapter(List<BytePair> items, Context context, boolean useFirstList,String filterKey,int mode) {
        this.items = items;
        this.context = context;
        this.useFirstList = useFirstList;
        this.filterKey=filterKey;
        this.mode=mode;
    }

    /**
     * Device-list form: useFirstList is false, filterKey stays empty and mode stays 0.
     */
    public OptionAdapter(List<DeviceRef> secondaryItems, Context context) {
        this.secondaryItems = secondaryItems;
        this.context = context;
        this.useFirstList = false;
    }

    public class OptionViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        public OptionViewHolder(View itemView) {
            super(itemView);
            textView=	(TextView) itemView.findViewById(R.id.tv_item_text);
        }
    }

    public interface OnOptionSelectedListener {
        void onOptionSelected(int selectedPosition);
    }

    /**
     * Maps a byte to a drawable. 1 and 2 get their own resources, while 0 and any other value fall
     * back to option_default.
     */
    public static int getStyleRes(byte position) {
        switch (position) {
            case 0:
                return R.drawable.option_default;
            case 1:
                return R.drawable.option_h265;
            case 2:
                return R.drawable.option_h264;
            default:
                return R.drawable.option_default;
        }
    }

    /**
     * Returns the close text for 0 and for any unlisted value, and the two open strings for 1 and
     * 2. The type argument is not read.
     */
    public static String getTextForType(byte position, Context context,String type) {

        String o = context.getString(R.string.close);
        switch (position) {
            case 0:
                return context.getString(R.string.close);
            case 1:
                return  context.getString(R.string.openVisitor);
            case 2:
                return  context.getString(R.string.openOwner);
            default:
                return o;
        }
    }

    /**
     * For 0, a type of exactly "6" gives default_mode instead of mode_close. 1 gives normal, and 2
     * or any other value gives auto_mode. type must be non-null when position is 0, because equals
     * is called on it.
     */
    public static String getLabelForType(byte position, Context context,String type) {

        String o = context.getString(R.string.auto_mode);
        switch (position) {
            case 0:
                if (type.equals("6")) {
                    return context.getString(R.string.default_mode);
                }
                return context.getString(R.string.mode_close);
            case 1:

                return  context.getString(R.string.normal);
            case 2:
                return  context.getString(R.string.auto_mode);
            default:
                return o;
        }

    }

    private void onItemClicked(OptionViewHolder holder, View view) {
        // The position is read at tap time, so the reported index follows the row after insertions
        // or removals. NO_POSITION is ignored.
        if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            listener.onOptionSelected(   holder.getAdapterPosition());
        }
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(OptionViewHolder holder, final int position) {
        if (useFirstList) {
            // mode and modeId both start at 0, so the first list uses getLabelForType unless one
            // of them has been changed.
            if (mode == modeId) {
                holder.textView.setText(OptionAdapter.getLabelForType(items.get(position).getFirst(), context,filterKey));
            }else{
                holder.textView.setText(OptionAdapter.getTextForType(items.get(position).getFirst(), context,filterKey));
            }

            if (selectedValue == items.get(position).getFirst()) {
                holder.textView.setTextColor(context.getResources().getColor(R.color.default_theme));
            } else {
                holder.textView.setTextColor(context.getResources().getColor(R.color.white));
            }
            // Gaining focus uses default_theme_2. Losing focus recomputes the selected or plain
            // color from the holder's current position, using the same rule as at bind time.
            holder.textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    TextView text = (TextView) v;
                    if (hasFocus) {
                        text.setTextColor(context.getResources().getColor(R.color.default_theme_2));

                    } else {
                        int pos = holder.getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION && selectedValue == items.get(pos).getFirst()){
                            text.setTextColor(context.getResources().getColor(R.color.default_theme));
                        }else {
                            text.setTextColor(context.getResources().getColor(R.color.white));
                        }

                    }

                }
            });
        } else {

            holder.textView.setText(""+  (secondaryItems.get(position).getName()));
            // The id is narrowed to a byte before the comparison, so for example ids 1 and 257
            // both match a selected value of 1.
            if (selectedValue ==  (byte)secondaryItems.get(position).getId()) {
                holder.textView.setTextColor(context.getResources().getColor(R.color.default_theme));
            } else {
                holder.textView.setTextColor(context.getResources().getColor(R.color.white));
            }
            holder.textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    TextView text = (TextView) v;
                    if (hasFocus) {
                        text.setTextColor(context.getResources().getColor(R.color.default_theme_2));

                    } else {
                        int pos = holder.getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION && selectedValue ==  (byte)secondaryItems.get(pos).getId()){
                            text.setTextColor(context.getResources().getColor(R.color.default_theme));
                        }else {
                            text.setTextColor(context.getResources().getColor(R.color.white));
                        }

                    }

                }
            });

        }
        // Taps go through onItemClicked with the holder rather than the bound position.
        RxViews.clicks(holder.textView).subscribe(view -> onItemClicked(holder, view));

    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_option, parent, false);
        return new OptionViewHolder(view);
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onByteReceived(byte value) {
        // Rebinds every row, so the new highlight is applied and the previous one is cleared.
        selectedValue = value;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The row count comes only from the list chosen at construction.
        if (useFirstList) {
            return items.size();
        } else {
            return secondaryItems.size();
        }
    }
}
