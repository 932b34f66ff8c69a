/*
 * Renders a strip of date tabs from MessageDate entries. It tracks one selected index and a
 * per-tab total that shows a badge on unselected tabs. Changing the selection scrolls the tab into
 * view when the RecyclerView uses CenterLayoutManager, then rebinds the rows. The count-update
 * methods find a tab by index or by date string and change only that tab's total, notifying just
 * that row. setData replaces the list and the selection together and scrolls the RecyclerView
 * given to the constructor to the selected tab.
 */
package app.ui.list;

import app.media.DateUtils;
import app.media.Logger;
import rx.RxViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralebex.dralebex.R;
import com.dralebex.dralebex.widget.CenterLayoutManager;

import java.util.ArrayList;
import java.util.List;

import message.date.MessageDate;

public class TabAdapter extends RecyclerView.Adapter<TabAdapter.TabViewHolder> {

    private List<MessageDate> items = new ArrayList<>();
    private OnItemClickListener listener;
    private Context context;
    private int selectedPosition = 0;
    private RecyclerView recyclerView;

    public TabAdapter(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.recyclerView = recyclerView;
    }

    /**
     * The old position gets payload 101, which only toggles titleView's selected state. The full
     * rebind that follows redraws backgrounds, colors and badges for every tab.
     */
    private void selectPosition(int newPosition) {

        int prePosition = selectedPosition;
        if (recyclerView.getLayoutManager() instanceof CenterLayoutManager){
            // Passes a fresh RecyclerView.State to the smooth scroll; other layout managers get no
            // scroll.
            recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView,new RecyclerView.State(),newPosition);
        }

        selectedPosition = newPosition;
        notifyItemChanged(prePosition, 101);
        notifyDataSetChanged();


    }

    public void setSelectedPosition(int newPosition){
        // Reselecting the current tab skips both the scroll and the rebind.
        if (this.selectedPosition == newPosition) return;

        selectPosition(newPosition);



    }



    public static interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private void notifyItemClicked(int position, View view) {
        if (listener != null) {
            listener.onItemClick(view, position);
        }

    }

    /**
     * Tabs are matched by string: id is formatted the same way MessageDate.getDate() is compared,
     * so ids that format to the same text map to the first such tab. Returns -1 when nothing
     * matches or items is null.
     */
    public int findPositionById(long id) {
        if (items != null) {
            String time = DateUtils.formatDate(id);
            for (int i = 0; i < items.size(); i++) {
                if (time.equals(items.get(i).getDate())) {
                    return i;
                }
            }
        }

        return -1;
    }


    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(TabViewHolder holder, final int position) {
        MessageDate messageDate = items.get(position);
        holder.titleView.setText(messageDate.getDay());
        holder.subtitleView.setText(messageDate.getMonthName());
        // The selected tab uses select_bg with white text and never shows the badge. Other tabs
        // use select_bg_ with dark grey text and show the badge only when the total is positive.
        if (selectedPosition == position) {
            holder.background.setBackgroundResource(R.drawable.select_bg);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
            holder.subtitleView.setTextColor(context.getResources().getColor(R.color.white));
            holder.badgeView.setVisibility(View.GONE);

        } else {
            holder.background.setBackgroundResource(R.drawable.select_bg_);
            holder.titleView.setTextColor(Color.parseColor("#333333"));
            holder.subtitleView.setTextColor(Color.parseColor("#333333"));
            if (messageDate.getTotal() > 0) {
                holder.badgeView.setVisibility(View.VISIBLE);
            } else {
                holder.badgeView.setVisibility(View.GONE);
            }
        }


        // Reports the position captured at bind time, together with the tapped view.
        RxViews.clicks(holder.clickArea).subscribe(view -> notifyItemClicked(position, view));

    }

    @Override
    public void onBindViewHolder(TabViewHolder holder, int position, List<Object> payloads) {
        // Empty payloads fall back to the full bind. A first payload of Integer 101 only updates
        // the selected flag, and any other payload leaves the row as it is.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }
        if (payloads.get(0) instanceof Integer) {
            if (((int) payloads.get(0)) == 101) {
                holder.titleView.setSelected(selectedPosition == position);
            }
        }
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tab_item, parent, false);
        return new TabViewHolder(view);
    }

    /**
     * The selection is set before the rebind so the right tab is highlighted. scrollToPosition
     * jumps without animation.
     */
    public void setData(List<MessageDate> messageDateList, int selectedPosition) {
        this.selectedPosition = selectedPosition;
        this.items = messageDateList;
        notifyDataSetChanged();
        recyclerView.scrollToPosition(selectedPosition);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * A null value or an out-of-range position is ignored. A tab that already has a positive total
     * changes only to 0, and only when both newValue's total and total are 0. Otherwise it takes
     * total if positive, else newValue's total if positive; for example, total 0 with newValue 5
     * gives 5.
     */
    public void updateItemCount(int position, MessageDate newValue, int total) {
        if (newValue == null || items.size() <= position) {
            return;
        }
        MessageDate messageDate = items.get(position);
        if (messageDate.getTotal() > 0) {
            if ((newValue.getTotal() == 0) && total == 0) {
                items.get(position).setTotal(0);
                notifyItemChanged(position);
                return;
            }
            return;
        }
        if (newValue.getTotal() > 0 || total > 0) {
            items.get(position).setTotal(total > 0 ? total : newValue.getTotal());
            notifyItemChanged(position);
            return;
        }
    }

    /**
     * Lowers the first tab whose date equals dateTime by one, with no lower bound, so a total of 0
     * becomes -1.
     */
    public void decrementCount(String dateTime) {
        if (dateTime == null || dateTime.isEmpty()) return;
        Logger.logInfo("updateState", dateTime);
        for (int i = 0; i < items.size(); i++) {
            MessageDate messageDate = items.get(i);
            if (messageDate != null && dateTime.equals(messageDate.getDate())) {
                messageDate.setTotal(messageDate.getTotal() - 1);
                notifyItemChanged(i);
                return;
            }
        }

    }

    /**
     * Sets the total of the first tab whose date matches. Null, empty or unmatched dates change
     * nothing.
     */
    public void updateCountById(String dateTime, int total) {
        if (dateTime == null || dateTime.isEmpty()) return;
        Logger.logInfo("cloudRefreshUpdateState", dateTime);
        for (int i = 0; i < items.size(); i++) {
            MessageDate messageDate = items.get(i);
            if (messageDate != null && dateTime.equals(messageDate.getDate())) {
                messageDate.setTotal(total);
                notifyItemChanged(i);
                return;
            }
        }

    }

    /**
     * Rebinds the last tab only when its total actually changes.
     */
    public void updateLastItemCount(int total) {
        if (items.size() > 0 && items.get(items.size() - 1).getTotal() != total) {
            items.get(items.size() - 1).setTotal(total);
            notifyItemChanged(items.size() - 1);

        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    /**
     * Holds the title, subtitle, background, click area and badge views that onBindViewHolder
     * updates for each tab.
     */
    class TabViewHolder extends RecyclerView.ViewHolder {


        TextView titleView;
        TextView subtitleView;
        LinearLayout background;
        RelativeLayout clickArea;
        View badgeView;

        public TabViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.textTitle);
            subtitleView = itemView.findViewById(R.id.textSub);
            background = itemView.findViewById(R.id.layout_bg);
            clickArea = itemView.findViewById(R.id.clickArea);
            badgeView = itemView.findViewById(R.id.viewBadge);

        }
    }

}
