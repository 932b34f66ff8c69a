/*
 * Lays items out linearly like LinearLayoutManager, but smooth scrolls stop with the target item's
 * centre aligned to the RecyclerView's centre. They move at a fixed speed scaled by screen
 * density.
 */
package com.dralebex.dralebex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CenterLayoutManager extends LinearLayoutManager {

    public CenterLayoutManager(Context context, int i, boolean z) {
        super(context, i, z);
    }

    /**
     * @param context    Current context, will be used to access resources.
     * @param attrs      Layout attributes.
     * @param defStyle   Default style attribute.
     * @param attributes Default style resource.
     */
    public CenterLayoutManager(Context context, AttributeSet attrs, int defStyle, int attributes) {
        super(context, attrs, defStyle, attributes);
    }


    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A new scroller is created for each request. startSmoothScroll replaces any scroll
        // already running.
        RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private static class CenterSmoothScroller extends LinearSmoothScroller {

        public CenterSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            return 100f / displayMetrics.densityDpi;
        }
    }
}
