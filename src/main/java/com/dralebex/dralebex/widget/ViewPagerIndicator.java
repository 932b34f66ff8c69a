/*
 * Draws one grey dot per pager page in a centred row, with a darker dot drawn over them at the
 * pager's scroll position. updateScroll stores the page index and its fractional offset, then
 * triggers a redraw. The page count is looked up at each draw from the first sibling ViewPager
 * that has an adapter.
 */
package com.dralebex.dralebex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

/**
 * Row of dots under a ViewPager; the filled dot follows the pager's scroll position.
 */
public class ViewPagerIndicator extends View {
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int position;
    private float positionOffset;

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(Color.LTGRAY);
        selectedPaint.setColor(Color.DKGRAY);
    }

    public void updateScroll(int position, float positionOffset, int positionOffsetPixels) {
        this.position = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    /**
     * Returns 0 when there is no parent group or no sibling pager with an adapter, and onDraw then
     * draws nothing.
     */
    private int getCount() {
        // The indicator sits beside its ViewPager; the page count comes from the pager's adapter.
        if (getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) getParent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child instanceof ViewPager && ((ViewPager) child).getAdapter() != null) {
                    return ((ViewPager) child).getAdapter().getCount();
                }
            }
        }
        return 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        // Dot size follows the view height: the radius is a quarter of it and dots sit four radii
        // apart, so a height of 20 gives radius 5 and spacing 20.
        float radius = getHeight() / 4f;
        float spacing = radius * 4;
        float startX = (getWidth() - spacing * (count - 1)) / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * spacing, cy, radius, dotPaint);
        }
        // Adding the offset to the page index slides the filled dot between dots during a swipe; a
        // value of 1.5 lands it halfway between the second and third dots.
        canvas.drawCircle(startX + (position + positionOffset) * spacing, cy, radius, selectedPaint);
    }
}
