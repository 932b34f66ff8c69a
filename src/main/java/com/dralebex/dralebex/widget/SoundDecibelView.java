/*
 * Draws 12 bars that rise in height across the view. The leftmost ones are coloured green in
 * proportion to the last value passed to setDecibelSize, and the rest are translucent white; each
 * new value triggers a redraw.
 */
package com.dralebex.dralebex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Sound level meter: a row of bars, lit from the left in proportion to the decibel value.
 */
public class SoundDecibelView extends View {
    private static final int BAR_COUNT = 12;
    private static final double MAX_DECIBEL = 100;
    private final Paint onPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint offPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double decibel;

    public SoundDecibelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onPaint.setColor(Color.GREEN);
        offPaint.setColor(Color.argb(0x60, 0xFF, 0xFF, 0xFF));
    }

    public void setDecibelSize(double decibel) {
        this.decibel = decibel;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float slot = (float) getWidth() / BAR_COUNT;
        float gap = slot / 4;
        // The value is clamped to 0..100 before scaling, so negative values light no bars and
        // values above 100 light all 12; for example, 50 gives round(6.0) = 6 lit bars and 54
        // gives round(6.48) = 6.
        int lit = (int) Math.round(Math.max(0, Math.min(decibel, MAX_DECIBEL)) / MAX_DECIBEL * BAR_COUNT);
        for (int i = 0; i < BAR_COUNT; i++) {
            // Bars grow taller from left to right.
            float top = getHeight() * (1f - (i + 1f) / BAR_COUNT);
            canvas.drawRect(i * slot + gap / 2, top, (i + 1) * slot - gap / 2, getHeight(),
                    i < lit ? onPaint : offPaint);
        }
    }
}
