/*
 * A ViewPager whose swiping can be turned off: while the flag is set, it neither intercepts nor
 * handles touch events, so they go to children or parents. Otherwise it behaves as usual. Any
 * exception from the base intercept is logged and treated as no intercept.
 */
package com.dralebex.dralebex.widget;

import app.media.Logger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NoScrollViewPager extends ViewPager {

    private boolean noScroll = false;

    private String logTag = "NoScrollViewPager>>";

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (noScroll)
            return false;
        else {
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (Exception e) {
                // On an exception the touch is logged and not intercepted, so gesture handling
                // continues without a crash.
                Logger.logDebug(logTag, "onInterceptTouchEvent: " + e);
                return false;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (noScroll)
            return false;
        return super.onTouchEvent(ev);
    }

    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }
}
