/*
 * Single-line text view that draws its string at a horizontal offset. onDraw moves that offset
 * left by speed each frame and resets it to the right edge once the text has fully passed.
 * setContent replaces the text and restarts it from the right edge.
 */
package com.dralebex.dralebex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * One line of notice text that scrolls from right to left and starts again when it has passed.
 */
public class MarqueeView extends View {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String content = "";
    private float offsetX;
    private float speed;

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(14 * density);
        // One dp per frame.
        speed = density;
    }

    public void setContent(String content) {
        this.content = content == null ? "" : content;
        offsetX = getWidth();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // One line of font spacing plus vertical padding. The width is whatever the parent's spec
        // allows.
        int height = (int) Math.ceil(textPaint.getFontSpacing()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textWidth = textPaint.measureText(content);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Centres the text vertically: ascent is negative, so the baseline sits half the glyph
        // height below the middle.
        float baseline = (getHeight() - metrics.ascent - metrics.descent) / 2f;
        canvas.drawText(content, offsetX, baseline, textPaint);
        offsetX -= speed;
        if (offsetX < -textWidth) {
            offsetX = getWidth();
        }
        // Each frame schedules the next only while the view is visible and has text. Otherwise
        // drawing stops until something invalidates the view.
        if (getVisibility() == VISIBLE && !content.isEmpty()) {
            postInvalidateOnAnimation();
        }
    }
}
