/*
 * LoadView draws a circular progress indicator whose look depends on a mode and a progress value
 * from 0 to 1. Each draw starts by erasing the canvas and re-reading the view size into the width
 * and height fields, which every draw helper then uses. Mode 0 shows only the drawable from the
 * styled attributes. Any other mode draws a grey ring, an arc in the indicator colour sized by
 * progress, and a centre icon chosen by mode. The setters store their values and call invalidate,
 * so changes show on the next draw.
 */
package com.dralebex.dralebex.widget;

import com.dralebex.dralebex.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.dralebex.dralebex.StyleableAttributes;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class LoadView extends View {
    public static final Companion companion = new Companion(null);
    private int height;
    private int width;
    private final int indicatorColor;
    private final Paint strokePaint;
    private final Paint clearPaint;
    private final RectF bounds;
    private final Path path;
    private float progress;
    /**
     * 0 shows only the drawable; 2 and 5 give a triangle, 3 a square, any other value two bars.
     */
    private int mode;
    private Drawable drawable;

    public LoadView(Context context, AttributeSet attrs) {
        // Mask 4 makes the masked constructor replace defStyleAttr with 0 while keeping attrs.
        this(context, attrs, 0, 4, null);
    }

    private void clearCanvas(Canvas canvas) {
        // Painting with CLEAR wipes the whole canvas. The mode is then set back to SRC so the
        // paint no longer erases.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(clearPaint);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    private void drawBackgroundCircle(Canvas canvas) {
        // The stroke is 4/64 of the shorter side. The radius is shortened by half the stroke so
        // the ring stays inside the view: at 64x64 the stroke is 4 and the radius 30.
        float diameter = Math.min(width, height) * 4f / 64f;
        strokePaint.setStrokeWidth(diameter);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.parseColor("#EEEEEE"));
        canvas.drawCircle(width / 2f, height / 2f,
                Math.min(width, height) / 2f - diameter / 2, strokePaint);
    }

    private void drawDrawable(Canvas canvas) {
        // Centres a square with side min(width, height). At 100x60 the bounds are (20, 0, 80, 60).
        if (width > height) {
            bounds.set(((width - height) / 2f), 0f,
                    ((width - height) / 2f) + height, height);
        } else {
            bounds.set(0f, ((height - width) / 2f),
                    width, ((height - width) / 2f) + width);
        }
        if (drawable != null) {
            drawable.setBounds((int) bounds.left, (int) bounds.top,
                    (int) bounds.right, (int) bounds.bottom);
        }
        if (drawable != null) {
            drawable.draw(canvas);
        }
    }

    private void drawProgressArc(Canvas canvas) {
        float diameter = Math.min(width, height) * 4f / 64f;
        strokePaint.setStrokeWidth(diameter);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setColor(indicatorColor);
        if (width > height) {
            // Insets the square by half the stroke so the arc lines up with the grey ring.
            bounds.set(((width - height) / 2f) + diameter / 2, 0 + diameter / 2,
                    ((width - height) / 2f) + height - diameter / 2,
                    height - diameter / 2);
        } else {
            bounds.set(0 + diameter / 2, ((height - width) / 2f) + diameter / 2,
                    width - diameter / 2,
                    ((height - width) / 2f) + width - diameter / 2);
        }
        // The arc starts at the top (-90 degrees) and sweeps clockwise 360 * progress, so progress
        // 0.25 gives a 90-degree quarter.
        canvas.drawArc(bounds, -90f, 360 * progress, false, strokePaint);
    }

    private void drawSquare(Canvas canvas) {
        int firstParam = Math.min(width, height);
        // At a 64-pixel side the square is 18x18, centred, with 4-pixel corner radii.
        int secondParam = firstParam * 18 / 64;
        int b = secondParam / 2;
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(indicatorColor);
        bounds.set(width / 2f - b, height / 2f - b, width / 2f + b, height / 2f + b);
        canvas.drawRoundRect(bounds, firstParam * 4f / 64f,
                firstParam * 4f / 64f, strokePaint);
    }

    private void drawTriangle(Canvas canvas) {
        int firstParam = Math.min(width, height);
        int secondParam = firstParam * 20 / 64;
        int sPlus = firstParam * 21 / 64;
        // Points right, as a play-style triangle set off-centre. At 64x64 the back edge is at x=24
        // and the tip at x=44, with a half-height of 10.5.
        float firstX = width / 2f - secondParam * 8 / 20f;
        float firstY = height / 2f;
        float b = sPlus / 2f;
        path.reset();
        path.moveTo(firstX, firstY - b);
        path.lineTo(width / 2f + secondParam * 12 / 20f, firstY);
        path.lineTo(firstX, firstY + b);
        path.close();
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(indicatorColor);
        canvas.drawPath(path, strokePaint);
    }

    private void drawBars(Canvas canvas) {
        int firstParam = Math.min(width, height);
        int secondParam = firstParam * 18 / 64;
        int a = firstParam * 12 / 64;
        int b = secondParam / 2;
        int c = a / 2;
        // Style, stroke width and round cap are not set here. They are kept from
        // drawBackgroundCircle and drawProgressArc, so the bars need that call order. At 64x64
        // they are vertical lines at x=26 and x=38, from y=23 to y=41.
        strokePaint.setColor(indicatorColor);
        canvas.drawLine(width / 2f - c, height / 2f - b,
                width / 2f - c, height / 2f + b, strokePaint);
        canvas.drawLine(width / 2f + c, height / 2f - b,
                width / 2f + c, height / 2f + b, strokePaint);
    }

    public LoadView setProgress(float progress) {
        // Negative values become 0 and values above 1 become 1. For example, -0.5 is stored as 0
        // and 1.7 as 1.
        if (RangesKt.coerceAtMost(progress, 1) < 0) {
            progress = 0f;
        }
        this.progress = progress;
        if (progress > 1) {
            this.progress = 1f;
        }
        invalidate();
        return this;
    }

    public LoadView setMode(int mode) {
        this.mode = mode;
        invalidate();
        return this;
    }

    public LoadView setModeAndProgress(int mode, float progress) {
        this.mode = mode;
        // Uses the same clamping as setProgress but sets the mode too, with a single invalidate.
        if (RangesKt.coerceAtMost(progress, 1) < 0) {
            progress = 0f;
        }
        this.progress = progress;
        if (progress > 1) {
            this.progress = 1f;
        }
        invalidate();
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        // Refreshed on every draw because the helpers read these fields, not getWidth or
        // getHeight.
        width = getWidth();
        height = getHeight();
        clearCanvas(canvas);

        // Mode 0 skips the ring, arc and icon entirely.
        if (mode == 0) {
            drawDrawable(canvas);
            return;
        }

        drawBackgroundCircle(canvas);
        drawProgressArc(canvas);

        // Centre icon: triangle for modes 2 and 5, square for 3, bars otherwise
        switch (mode) {
            case 2:
            case 5:
                drawTriangle(canvas);
                return;
            case 3:
                drawSquare(canvas);
                return;
            default:
                drawBars(canvas);
        }
    }

    // mask bits select which arguments take their default values
    public LoadView(Context context, AttributeSet attrs, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    public LoadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = getContext().obtainStyledAttributes(
                attrs, StyleableAttributes.attrsGroup72, defStyleAttr, 0);
        Intrinsics.checkNotNullExpressionValue(array, "getContext().obtainStyle\u2026ewStyle, defStyleAttr, 0)");
        drawable = array.getDrawable(0);
        // The indicator colour comes from a colour resource, not from attributes, so it cannot be
        // styled per view.
        indicatorColor = context.getColor(R.color.load_indicator);
        // The TypedArray is recycled only after the drawable has been read from it.
        array.recycle();
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        clearPaint = new Paint();
        bounds = new RectF();
        path = new Path();
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
