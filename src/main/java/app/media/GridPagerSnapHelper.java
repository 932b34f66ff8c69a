/*
 * Snaps a RecyclerView to pages of columns × rows items, so a fling moves a whole page and the
 * settled page lines its first item up with the container start. findTargetSnapPosition finds the
 * item at the leading edge, maps it to a page, and uses the fling velocity to pick the next or the
 * current page start. findSnapView picks the child to settle on when scrolling stops, and
 * calculateDistanceToFinalSnap with the scroller from createSnapScroller turns that child into a
 * short decelerating scroll. attachToRecyclerView must run first, because it stores the
 * RecyclerView whose Context the scroller uses.
 */
package app.media;

import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

public class GridPagerSnapHelper extends SnapHelper {

    /**
     * Items per page is columns * rows, and both must be non-zero or the page divisions in
     * findTargetSnapPosition throw ArithmeticException.
     */
    private int columns;

    private int rows;

    /**
     * Set by attachToRecyclerView and read by the scroller from createSnapScroller for its Context
     * and layout manager.
     */
    private RecyclerView recyclerView;

    /**
     * Cached helpers, rebuilt by getVerticalHelper and getHorizontalHelper whenever the layout
     * manager passed in differs from the one they were made for.
     */
    private OrientationHelper verticalHelper;

    private OrientationHelper horizontalHelper;

    /**
     * Read only in attachToRecyclerView, which jumps to the item just before it.
     */
    private int targetPosition;

    public GridPagerSnapHelper(int columns, int rows, int targetPosition) {
        this.columns = columns;
        this.rows = rows;
        this.targetPosition = targetPosition;
    }

    /**
     * The offset of targetView is measured against getStartAfterPadding() when getClipToPadding()
     * is true, and against 0 otherwise.
     */
    private int calculateDistance(RecyclerView.LayoutManager layoutManager, View targetView, OrientationHelper helper) {
        int childStart = helper.getDecoratedStart(targetView);
        int containerStart = layoutManager.getClipToPadding() ? helper.getStartAfterPadding() : 0;
        // A positive result scrolls forward: a child starting at 120 px with 16 px padding and
        // clipToPadding true gives 104, so the snap moves it flush with the padded edge.
        return childStart - containerStart;
    }

    /**
     * Picks the child whose decorated start edge lies nearest the container start (the padded
     * start when clipToPadding, else 0) by absolute distance, so a child just before that edge can
     * win over one just after it.
     */
    private View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return null;
        }
        View closestChild = null;
        final int center;
        if (layoutManager.getClipToPadding()) {
            center = helper.getStartAfterPadding();
        } else {
            center = 0;
        }
        // Starting at Integer.MAX_VALUE makes the first child the first candidate, and the strict
        // comparison keeps the earlier child on ties.
        int absClosest = Integer.MAX_VALUE;
        for (int i = 0; i < childCount; i++) {
            final View child = layoutManager.getChildAt(i);
            final int childCenter = helper.getDecoratedStart(child);
            final int absDistance = Math.abs(childCenter - center);
            /** if child center is closer than previous closest, set it as closest **/
            if (absDistance < absClosest) {
                absClosest = absDistance;
                closestChild = child;
            }
        }
        return closestChild;
    }

    /**
     * Picks the child with the smallest getDecoratedStart() value, or null when there are no
     * children.
     */
    private View findStartView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return null;
        }
        View closestChild = null;
        int startest = Integer.MAX_VALUE;
        for (int i = 0; i < childCount; i++) {
            final View child = layoutManager.getChildAt(i);
            final int childStart = helper.getDecoratedStart(child);
            // Ignores padding, so a partly scrolled-off child with a negative start still wins,
            // and ties keep the lower child index.
            if (childStart < startest) {
                startest = childStart;
                closestChild = child;
            }
        }
        return closestChild;
    }

    private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        // Reference comparison means a new layout manager on the same RecyclerView gets a fresh
        // helper instead of one measuring the old manager.
        if (horizontalHelper == null || horizontalHelper.getLayoutManager() != layoutManager)
            horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        return horizontalHelper;
    }

    private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        if (verticalHelper == null || verticalHelper.getLayoutManager() != layoutManager)
            verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        return verticalHelper;
    }

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (recyclerView != null) {
            // SnapHelper.attachToRecyclerView throws IllegalStateException when the RecyclerView
            // already has an OnFlingListener, so any existing one is cleared first.
            recyclerView.setOnFlingListener(null);
            this.recyclerView = recyclerView;
            // Jumps without animation to the item before targetPosition, then animates back to
            // position 0 after 150 ms; the Runnable reads the field, so it uses whichever
            // RecyclerView is stored when it runs.
            recyclerView.scrollToPosition(targetPosition - 1);
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    GridPagerSnapHelper.this.recyclerView.smoothScrollToPosition(0);
                }
            }, 150);
        }
        // Runs for null too, which lets SnapHelper detach from the previous RecyclerView.
        super.attachToRecyclerView(recyclerView);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        // Axes the layout manager cannot scroll stay 0, so a vertical list yields {0, dy}.
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            out[0] = calculateDistance(layoutManager, targetView, getHorizontalHelper(layoutManager));
        }
        if (layoutManager.canScrollVertically()) {
            out[1] = calculateDistance(layoutManager, targetView, getVerticalHelper(layoutManager));
        }
        return out;
    }

    @Override
    protected LinearSmoothScroller createSnapScroller(RecyclerView.LayoutManager layoutManager) {
        // With null, SnapHelper does not take over the fling for layout managers that cannot
        // report a scroll direction.
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
            return null;
        }
        return new LinearSmoothScroller(recyclerView.getContext()) {

            @Override
            protected void onTargetFound(View targetView, RecyclerView.State bState, RecyclerView.SmoothScroller.Action action) {
                // With no RecyclerView or layout manager the action is left unchanged and the
                // scroller keeps its default target handling.
                if (recyclerView == null || recyclerView.getLayoutManager() == null) {
                    //不计算
                } else {
                    int[] snapDistances = calculateDistanceToFinalSnap(recyclerView.getLayoutManager(), targetView);
                    if (snapDistances != null && snapDistances.length > 1) {
                        final int dx = snapDistances[0];
                        final int dy = snapDistances[1];
                        // The longer axis distance sets the duration, and
                        // calculateTimeForDeceleration is built on calculateTimeForScrolling, so
                        // the 100 ms cap below also bounds it; a zero distance gives time 0 and
                        // the action is not updated.
                        final int time = calculateTimeForDeceleration(Math.max(Math.abs(dx), Math.abs(dy)));
                        if (time > 0)
                            action.update(dx, dy, time, mDecelerateInterpolator);
                    }
                }
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Milliseconds per pixel: at 160 dpi this is 0.625 ms/px, so a 200 px snap would
                // take 125 ms before the cap applies.
                return 100f / (float) displayMetrics.densityDpi;
            }

            @Override
            protected int calculateTimeForScrolling(int dx) {
                // Caps the linear scroll time at 100 ms whatever the distance.
                return Math.min(100, super.calculateTimeForScrolling(dx));
            }
        };
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager.canScrollVertically())
            return findCenterView(layoutManager, getVerticalHelper(layoutManager));
        else if (layoutManager.canScrollHorizontally())
            return findCenterView(layoutManager, getHorizontalHelper(layoutManager));
        else
            return null;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        // Page example: columns 4 and rows 2 give 8 items per page; with the leading item at
        // position 13, pageCount is 1, a forward fling targets 16 (or count - 1 if fewer items
        // exist) and a backward one targets 8.
        final int count = layoutManager.getItemCount();
        if (count == 0) {
            return RecyclerView.NO_POSITION;
        }
        final View currentView;
        // Vertical scrolling takes precedence when both axes scroll, matching findSnapView.
        if (layoutManager.canScrollVertically()) {
            currentView = findStartView(layoutManager, getVerticalHelper(layoutManager));
        } else if (layoutManager.canScrollHorizontally()) {
            currentView = findStartView(layoutManager, getHorizontalHelper(layoutManager));
        } else {
            currentView = null;
        }
        if (currentView == null) {
            return RecyclerView.NO_POSITION;
        }
        final int currentPosition = layoutManager.getPosition(currentView);
        if (currentPosition == RecyclerView.NO_POSITION) {
            return RecyclerView.NO_POSITION;
        }
        // Integer division gives the zero-based page that holds the leading item.
        final int pageCount = currentPosition / (columns * rows);
        final boolean forwardDirection;
        // canScrollHorizontally() decides which velocity is read. A velocity of exactly 0 counts as
        // backward and returns the current page start.
        if (layoutManager.canScrollHorizontally()) {
            forwardDirection = velocityX > 0;
        } else {
            forwardDirection = velocityY > 0;
        }
        if (forwardDirection) {
            if (layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider) {
                PointF vectorForEnd = ((RecyclerView.SmoothScroller.ScrollVectorProvider) layoutManager).computeScrollVectorForPosition(count - 1);
                // A negative vector toward the last item means the layout runs in reverse, so a
                // forward fling goes to the previous page start, clamped at 0; pageCount 1 with 8
                // items per page gives 0.
                if (vectorForEnd != null && (vectorForEnd.x < 0 || vectorForEnd.y < 0)) {
                    int pos = Math.max(0, (pageCount - 1) * (columns * rows));
                    return pos;
                }
            }
            return Math.min(count - 1, (pageCount + 1) * (columns * rows));
        } else {
            return (pageCount) * (columns * rows);
        }
    }
}
