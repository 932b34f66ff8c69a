/*
 * Grid layout manager whose smooth scroll to a position overrides the scroller's per-pixel speed
 * with a fixed pace tied to screen density.
 */
package com.dralebex.dralebex.widget;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * GridLayoutManager whose smoothScrollToPosition scrolls at a slower, even speed.
 */
public class SmoothScrollGridLayoutmanager extends GridLayoutManager {

    public SmoothScrollGridLayoutmanager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // Each call creates a new scroller for its own target. Its speed is 100 ms spread over the
        // screen's dots per inch, so at 480 dpi each pixel takes about 0.21 ms.
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // 100 ms per inch.
                return 100f / displayMetrics.densityDpi;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
