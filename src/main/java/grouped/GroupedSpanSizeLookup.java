/*
 * Makes a grouped list lay out as a grid in which header and footer rows span the full width and
 * each child fills a single column.
 */
package grouped;

import androidx.recyclerview.widget.GridLayoutManager;

/** Headers and footers of a GroupedRecyclerAdapter take the whole row, children one span. */
public class GroupedSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private final GroupedRecyclerAdapter<?, ?, ?> adapter;
    private final GridLayoutManager layoutManager;

    public GroupedSpanSizeLookup(GroupedRecyclerAdapter<?, ?, ?> adapter, GridLayoutManager layoutManager) {
        this.adapter = adapter;
        this.layoutManager = layoutManager;
    }

    @Override
    public int getSpanSize(int position) {
        // Each call goes through the adapter's position walk, and the span count is read from the
        // layout manager at the time of the call.
        return adapter.getItemViewType(position) == GroupedRecyclerAdapter.TYPE_CHILD ? 1 : layoutManager.getSpanCount();
    }
}
