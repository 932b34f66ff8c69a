/*
 * Circular view that draws a light grey ring and, over it, an arc whose sweep follows a clamped
 * progress fraction. setState and setProgress store their value and call invalidate, and onDraw
 * reads both.
 */
package com.dralebex.dralebex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Download progress as an arc around a circle; progress is the fraction done, 0..1. State 1
 * (downloading) draws the arc in the accent colour, the other states in grey.
 */
public class ArcProgressView extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int state;
    private float progress;

    public ArcProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Two density-independent pixels: at density 3 the stroke is 6 px.
        float stroke = 2 * context.getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
    }

    public ArcProgressView setState(int state) {
        this.state = state;
        invalidate();
        return this;
    }

    public void setProgress(float progress) {
        // Out-of-range input is clamped: 1.3 becomes 1 and -0.2 becomes 0.
        this.progress = Math.max(0, Math.min(1, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by the full stroke width keeps the half of the stroke that falls outside the
        // oval inside the view bounds.
        float inset = trackPaint.getStrokeWidth();
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(oval, trackPaint);
        arcPaint.setColor(state == 1 ? Color.rgb(0x1E, 0x90, 0xFF) : Color.GRAY);
        // The arc starts at -90 degrees, the top, and sweeps clockwise: progress 0.25 gives a
        // 90-degree arc.
        canvas.drawArc(oval, -90, 360 * progress, false, arcPaint);
    }
}
