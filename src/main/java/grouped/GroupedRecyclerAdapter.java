/*
 * Flattens a list of groups into one RecyclerView row sequence: each group takes a header row,
 * then its children, then a footer row when keyDpadDown says so. Subclasses supply the counts and
 * the create and bind methods for the three row kinds. This class maps every adapter position back
 * to a group, row type and child index by walking the groups from the first. The counts are
 * therefore read again on every call and must not change between notifying the list and binding
 * it.
 */
package grouped;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A list of groups, each shown as a header row, its children and, where the subclass asks for
 * one, a footer row.
 */
public abstract class GroupedRecyclerAdapter<G extends RecyclerView.ViewHolder, C extends RecyclerView.ViewHolder,
        F extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_CHILD = 1;
    public static final int TYPE_FOOTER = 2;

    protected abstract int getGroupCount();

    protected abstract int getChildCount(int groupIndex);

    /** Whether the group ends with a footer row. */
    protected abstract boolean keyDpadDown(int groupIndex);

    protected abstract G createGroupViewHolder(ViewGroup parent, int viewType);

    protected abstract C createChildViewHolder(ViewGroup parent, int viewType);

    protected abstract F createFooterViewHolder(ViewGroup parent, int viewType);

    protected abstract void bindGroupViewHolder(G holder, int groupIndex);

    protected abstract void bindChildViewHolder(C holder, int groupIndex, int childIndex);

    protected abstract void bindFooterViewHolder(F holder, int groupIndex);

    private int groupSize(int groupIndex) {
        // A group with 3 children and a footer takes 1 + 3 + 1 = 5 rows; one with no children and
        // no footer still takes 1 row for its header.
        return 1 + getChildCount(groupIndex) + (keyDpadDown(groupIndex) ? 1 : 0);
    }

    /** {group index, row type, child index} of an adapter position. */
    private int[] locate(int position) {
        // Suppose group 0 has two children and a footer. Position 0 is its header, 1 and 2 are
        // children 0 and 1, and 3 is the footer; position 4 falls to group 1, which starts at 4. A
        // position past the last row reaches the throw.
        int start = 0;
        for (int group = 0; group < getGroupCount(); group++) {
            int size = groupSize(group);
            if (position < start + size) {
                int offset = position - start;
                if (offset == 0) {
                    return new int[]{group, TYPE_HEADER, -1};
                }
                if (offset <= getChildCount(group)) {
                    return new int[]{group, TYPE_CHILD, offset - 1};
                }
                return new int[]{group, TYPE_FOOTER, -1};
            }
            start += size;
        }
        throw new IndexOutOfBoundsException("position " + position);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int group = 0; group < getGroupCount(); group++) {
            count += groupSize(group);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1];
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is one of the three row constants returned by getItemViewType, and it is passed
        // on to the create method unchanged.
        if (viewType == TYPE_HEADER) {
            return createGroupViewHolder(parent, viewType);
        } else if (viewType == TYPE_CHILD) {
            return createChildViewHolder(parent, viewType);
        }
        return createFooterViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The casts hold only if each create method returns the holder type that its bind method
        // expects.
        int[] place = locate(position);
        if (place[1] == TYPE_HEADER) {
            bindGroupViewHolder((G) holder, place[0]);
        } else if (place[1] == TYPE_CHILD) {
            bindChildViewHolder((C) holder, place[0], place[2]);
        } else {
            bindFooterViewHolder((F) holder, place[0]);
        }
    }
}
