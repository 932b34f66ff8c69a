/*
 * Scrollable waveform in which scrollOffset, in pixels, decides which item sits under the centre
 * line. Drags call moveTo directly. A release starts an OverScroller fling that computeScroll
 * feeds back through moveTo frame by frame, and settle snaps to a whole item when motion stops.
 * moveTo reports each change of item and settle reports the final one. onDraw draws only the bars
 * near the centre.
 */
package com.dralebex.dralebex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.OverScroller;

/**
 * Horizontal waveform wheel: one bar per item (the item's amplitude), the selected item at the
 * centre line. Dragging or flinging scrolls it; the listener hears each item passed and the item
 * it settles on.
 */
public class AudioWheelView extends View {

    public interface OnWheelItemSelectedListener {
        void onWheelItemChanged(AudioWheelView wheelView, int position);

        void onWheelItemSelected(AudioWheelView wheelView, int position);

        void onWheelTouch(boolean isTouch);
    }

    private final Paint playedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pendingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final OverScroller scroller;
    /**
     * Spacing between bars, 3 dp. Item i sits under the centre line when scrollOffset equals i *
     * itemWidth.
     */
    private final float itemWidth;
    private int[] items = new int[0];
    /**
     * Starts at 1 and never drops below it, so the bar-height division in onDraw never divides by
     * zero, even for all-zero data.
     */
    private int maxValue = 1;
    private int selectedPosition;
    private float scrollOffset;
    private float lastX;
    private boolean dragging;
    private VelocityTracker velocityTracker;
    private OnWheelItemSelectedListener listener;

    public AudioWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        itemWidth = 3 * density;
        playedPaint.setColor(Color.rgb(0x1E, 0x90, 0xFF));
        pendingPaint.setColor(Color.LTGRAY);
        centerPaint.setColor(Color.RED);
        centerPaint.setStrokeWidth(density);
        scroller = new OverScroller(context);
    }

    public void setItems(int[] items) {
        // Null becomes an empty array, and an empty array makes onTouchEvent ignore touches.
        this.items = items == null ? new int[0] : items;
        maxValue = 1;
        for (int value : this.items) {
            maxValue = Math.max(maxValue, Math.abs(value));
        }
        invalidate();
    }

    public void setSelectedItem(int position) {
        if (items.length == 0) {
            return;
        }
        // Clamped to the item range: position 12 with 10 items selects 9. The offset jumps
        // straight there, with no animation and no onWheelItemChanged call.
        selectedPosition = Math.max(0, Math.min(items.length - 1, position));
        scrollOffset = selectedPosition * itemWidth;
        invalidate();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public boolean isScrolling() {
        return dragging || !scroller.isFinished();
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener listener) {
        this.listener = listener;
    }

    private void moveTo(float offset) {
        // Offsets are clamped to 0..(n-1)*itemWidth. With 10 items and itemWidth 6 px the maximum
        // is 54, and an offset of 14 rounds to item 2.
        float max = Math.max(0, (items.length - 1) * itemWidth);
        scrollOffset = Math.max(0, Math.min(max, offset));
        int position = Math.round(scrollOffset / itemWidth);
        if (position != selectedPosition) {
            selectedPosition = position;
            if (listener != null) {
                listener.onWheelItemChanged(this, position);
            }
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for an empty wheel leaves the gesture to the parent.
        if (items.length == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any running fling, so the finger takes over at the current
                // offset.
                scroller.forceFinished(true);
                dragging = true;
                lastX = event.getX();
                if (listener != null) {
                    listener.onWheelTouch(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging left moves the wave left, i.e. later items to the centre.
                moveTo(scrollOffset + lastX - event.getX());
                lastX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                velocityTracker.computeCurrentVelocity(1000);
                // Velocity is in px/s and negated: a leftward swipe has negative x velocity and
                // must raise the offset, the same way a drag does.
                int velocity = (int) -velocityTracker.getXVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (listener != null) {
                    listener.onWheelTouch(false);
                }
                // The fling uses the same bounds moveTo clamps to. If the scroller reports it
                // finished at once, the wheel settles now; otherwise each animation frame goes
                // through computeScroll.
                scroller.fling((int) scrollOffset, 0, velocity, 0,
                        0, (int) ((items.length - 1) * itemWidth), 0, 0);
                if (scroller.isFinished()) {
                    settle();
                } else {
                    postInvalidateOnAnimation();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void settle() {
        // Snaps the offset to the nearest whole item before the final choice is reported.
        setSelectedItem(Math.round(scrollOffset / itemWidth));
        if (listener != null) {
            listener.onWheelItemSelected(this, selectedPosition);
        }
    }

    @Override
    public void computeScroll() {
        // Skipped while dragging, so a fling and the finger never both move the offset.
        if (!dragging && scroller.computeScrollOffset()) {
            moveTo(scroller.getCurrX());
            if (scroller.isFinished()) {
                settle();
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // Only items within half the width of the centre are drawn. With width 300, itemWidth 6
        // and offset 60, first is 0 (clamped from -15) and last is 36.
        int first = Math.max(0, (int) ((scrollOffset - centerX) / itemWidth));
        int last = Math.min(items.length - 1, (int) ((scrollOffset + centerX) / itemWidth) + 1);
        for (int i = first; i <= last; i++) {
            float x = centerX + i * itemWidth - scrollOffset;
            // Height scales with amplitude against maxValue, with at least 1 px on each side so
            // silent items still show. Each bar is two thirds of itemWidth wide.
            float half = Math.max(1f, Math.abs(items[i]) * (getHeight() / 2f) / maxValue);
            canvas.drawRect(x - itemWidth / 3, centerY - half, x + itemWidth / 3, centerY + half,
                    i <= selectedPosition ? playedPaint : pendingPaint);
        }
        canvas.drawLine(centerX, 0, centerX, getHeight(), centerPaint);
    }
}
