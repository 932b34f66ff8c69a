/*
 * Animates rings that grow outward from the view centre, with a filled centre disc and a scaled
 * icon drawn over them. The rings live in two parallel lists, where the same index in radii and
 * alphas describes one ring. Each onDraw grows every ring by one pixel and fades it, drops the
 * oldest ring once the count reaches maxRipples, and starts a new ring when the newest one reaches
 * rippleSpacing. The animation keeps going because onDraw calls invalidate while running is set;
 * startRipple and stopRipple only toggle that flag.
 */
package com.dralebex.dralebex.widget;

import com.dralebex.dralebex.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dralebex.dralebex.StyleableAttributes;

import java.util.ArrayList;
import java.util.List;

public class CirclePippleLineView extends View {
    /**
     * Each instance keeps the colour read from its own attributes.
     */
    private int rippleColor;
    private Paint ripplePaint;
    private Paint centerPaint;
    private float centerX;
    private float centerY;
    private int maxRipples = 10;
    private Bitmap icon;
    private int rippleSpacing;
    private boolean filled;
    private int duration;
    private int centerRadius;
    private List<Float> radii;
    private List<Integer> alphas;
    /**
     * Equals 255 / duration, so alpha falls to 0 as the radius reaches duration. duration
     * therefore counts pixels of growth, one per frame. With 400, the step is 0.6375, and a radius
     * of 200 gives alpha 127.
     */
    private float alphaStep;
    private boolean running = false;

    public CirclePippleLineView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * Depends on filled and duration already being read, so the constructor calls it after the
     * attributes. It seeds one ring at radius 0 with alpha 255. That keeps the lists non-empty,
     * which onDraw relies on when it reads the last element.
     */
    private void initPaints() {
        this.radii = new ArrayList<>();
        this.alphas = new ArrayList<>();
        this.ripplePaint = new Paint();
        this.ripplePaint.setAntiAlias(true);
        if (this.filled) {
            this.ripplePaint.setStyle(Paint.Style.FILL);
        } else {
            this.ripplePaint.setStyle(Paint.Style.STROKE);
            this.ripplePaint.setStrokeWidth(3f);
        }
        alphaStep = 255f / duration;
        this.alphas.add(255);
        this.radii.add(0f);
        this.centerPaint = new Paint();
        this.centerPaint.setColor(rippleColor);
        this.centerPaint.setAntiAlias(true);
    }

    public void stopRipple() {
        this.running = false;
    }

    public void startRipple() {
        this.running = true;
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Invalidating at the start of the frame queues the next frame. After stopRipple the
        // current frame still draws, and then the loop ends.
        if (running) {
            invalidate();
        }
        this.ripplePaint.setColor(rippleColor);
        for (int i = 0; i < this.radii.size(); i++) {
            Integer alpha = this.alphas.get(i);
            this.ripplePaint.setAlpha(alpha);
            Float radius = this.radii.get(i);
            canvas.drawCircle(centerX, centerY, radius, this.ripplePaint);
            // Rings stop growing at radius duration and stay at their last alpha until they are
            // removed.
            if (radius < duration) {
                // Alpha is computed from the radius before the increment, so it lags the new
                // radius by one pixel.
                this.alphas.set(i, (int) (255 - (alphaStep * radius)));
                this.radii.set(i, radius + 1);
            }
        }
        // At most one ring is dropped per frame, so at least nine remain when maxRipples is 10.
        if (this.radii.size() >= maxRipples) {
            this.alphas.remove(0);
            this.radii.remove(0);
        }
        // Radii grow from 0 in steps of 1f, so an integer spacing is hit exactly: a spacing of 100
        // adds a ring every 100 frames. If rippleSpacing is larger than duration, the newest ring
        // stops short and no further rings are added.
        if (this.radii.get(this.radii.size() - 1) == rippleSpacing) {
            this.alphas.add(255);
            this.radii.add(0f);
        }
        canvas.drawCircle(this.centerX, this.centerY, this.centerRadius, this.centerPaint);
        // Icon drawn in the center of the ripples
        Bitmap origin = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_ripple_center);
        this.icon = origin;
        int originWidth = origin.getWidth();
        int originHeight = origin.getHeight();
        float originRatio = (float) originWidth / originHeight;
        int newWidth;
        int newHeight;
        int maxLength = 80;
        if (originWidth > originHeight) {
            newWidth = maxLength;
            newHeight = (int) (maxLength / originRatio);
        } else {
            newHeight = maxLength;
            newWidth = (int) (maxLength * originRatio);
        }
        this.icon = Bitmap.createScaledBitmap(origin, newWidth, newHeight, false);
        float left = centerX - (icon.getWidth() / 2f);
        float top = centerY - icon.getHeight() / 2f;
        canvas.drawBitmap(icon, left, top, null);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Integer halving happens before the float conversion, so a width of 101 gives 50.0.
        this.centerX = width / 2;
        this.centerY = height / 2;
    }

    public CirclePippleLineView(Context context, AttributeSet attributeSet, int n) {
        super(context, attributeSet, n);
        // Reads attributes by index. The defaults are spacing 100, filled, duration 400 and centre
        // radius 50.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, StyleableAttributes.attrsGroup125);
        rippleColor = typedArray.getColor(3, -16776961);
        rippleSpacing = typedArray.getInteger(2, 100);
        filled = typedArray.getBoolean(1, true);
        duration = typedArray.getInteger(4, 400);
        centerRadius = typedArray.getInteger(0, 50);
        typedArray.recycle();
        this.initPaints();
    }
}
