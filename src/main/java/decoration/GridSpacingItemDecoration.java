/*
 * Gives every item of a RecyclerView the same fixed offsets, whatever its position.
 */
package decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** The same space around every item of a list, in pixels. */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int left;
    private final int right;
    private final int top;
    private final int bottom;

    public GridSpacingItemDecoration(int left, int right, int top, int bottom) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // Offsets add up between neighbours: with left and right of 8, two items side by side sit
        // 16 pixels apart, while the outer edges get 8.
        outRect.set(left, top, right, bottom);
    }
}
