/*
 * Draws the most recent audio byte block as density bars mirrored about the vertical middle. Each
 * bar's half-height follows the largest absolute 16-bit sample in its slice of the block.
 */
package com.dralebex.dralebex.widget.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Bar visualizer for the live audio stream: the latest PCM block (16-bit little-endian) is split
 * into density bars, each as tall as the peak level of its slice.
 */
public class LineBarVisualizer2 extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int density = 50;
    private byte[] data;

    public LineBarVisualizer2(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLUE);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setDensity(int density) {
        // Keeps at least one bar, so the slot width and slice size never divide by zero.
        this.density = Math.max(1, density);
        invalidate();
    }

    public void setData(byte[] data) {
        this.data = data;
        // Audio blocks arrive off the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Reads the field once, so a block swapped in from another thread cannot change under the
        // loop.
        byte[] samples = data;
        if (samples == null || samples.length < 2) {
            return;
        }
        int count = samples.length / 2;
        // Samples per bar: 1024 bytes give 512 samples, or 10 per bar at density 50, and the 12
        // samples left over are not drawn.
        int perBar = Math.max(1, count / density);
        float slot = (float) getWidth() / density;
        float centerY = getHeight() / 2f;
        for (int bar = 0; bar < density; bar++) {
            int peak = 0;
            for (int i = bar * perBar; i < Math.min(count, (bar + 1) * perBar); i++) {
                // Little-endian: the low byte is masked, the high byte is shifted with its sign,
                // and the result is cast to a short in -32768..32767.
                int sample = (short) ((samples[2 * i] & 0xFF) | (samples[2 * i + 1] << 8));
                peak = Math.max(peak, Math.abs(sample));
            }
            // A full-scale 32768 reaches the edge, and the 1-pixel minimum keeps silent bars
            // visible.
            float half = Math.max(1f, peak / 32768f * centerY);
            canvas.drawRect(bar * slot + slot / 4, centerY - half, (bar + 1) * slot - slot / 4,
                    centerY + half, paint);
        }
    }
}
