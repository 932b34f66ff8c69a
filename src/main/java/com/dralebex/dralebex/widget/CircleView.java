/*
 * Fills one circle centred in the view. It is transparent until setColor supplies a colour.
 */
package com.dralebex.dralebex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleView extends View {
    private int width;
    private int height;
    private Paint paint;
    private float radius;

    public CircleView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * The colour stays transparent, so nothing is visible until setColor is called.
     */
    private void initPaint() {
        this.paint = new Paint();
        this.paint.setColor(Color.TRANSPARENT);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setDither(true);
        this.paint.setAntiAlias(true);
    }

    /**
     * Returns the view so calls can be chained, and posts a redraw so the new colour appears.
     */
    public CircleView setColor(int color) {
        if (this.paint != null) {
            this.paint.setColor(color);
            this.postInvalidate();
        }
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Shifting right by one halves the integer size, so the centre is found without a float
        // division.
        canvas.drawCircle(this.width >> 1, this.height >> 1, this.radius, this.paint);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.width = width;
        this.height = height;
        // The radius is half the larger side. A 200x100 view gets radius 100 centred at y = 50, so
        // the circle reaches past the top and bottom edges.
        this.radius = (float) (Math.max((int) width, (int) height)) / 2.0f;
    }

    public CircleView(Context context, AttributeSet attributeSet, int n) {
        super(context, attributeSet, n);
        this.initPaint();
    }
}
