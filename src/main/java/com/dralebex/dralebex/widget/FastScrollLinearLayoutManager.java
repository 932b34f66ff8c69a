/*
 * LinearLayoutManager whose smoothScrollToPosition uses a LinearSmoothScroller that times the
 * scroll on a distance capped at 3000 px, so a long jump takes no longer than a 3000 px scroll.
 */
package com.dralebex.dralebex.widget;

import android.graphics.PointF;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

//继承LinearLayoutManager，平滑滚动时限制用于计算时间的滚动距离
public class FastScrollLinearLayoutManager extends LinearLayoutManager {
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // The scroller asks this layout manager for the direction toward the target and keeps the
        // default per-pixel speed.
        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return FastScrollLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return super.calculateSpeedPerPixel(displayMetrics);
            }

            // dx values above 3000 reach super.calculateTimeForScrolling as 3000, and smaller ones pass unchanged.
            @Override
            protected int calculateTimeForScrolling(int dx) {
                //这个值越大滑动的速度越慢
                return super.calculateTimeForScrolling(dx > 3000 ? 3000 : dx);
            }
        };
        // The target must be set before startSmoothScroll, which hands the scroller to the
        // RecyclerView and starts it.
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);

    }

    protected FastScrollLinearLayoutManager() {
        super(null);
    }
}
