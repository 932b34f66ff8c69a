/*
 * Draws a gauge of 21 ticks along an arc, with a percentage label. Track-coloured background ticks
 * come first, then progress ticks painted with a two-colour sweep gradient. onMeasure derives the
 * radius, the centre and the vertical offset textY from the measured size, and builds the gradient
 * there. onDraw draws the text, then every background tick, then the progress ticks over them.
 * setProgress animates from the current progress to the target, and each frame writes progress and
 * text through the static setters before posting a redraw.
 */
package com.dralebex.dralebex.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.dralebex.dralebex.StyleableAttributes;

public class CustomProgressBar extends View {
    private int padding = 10;
    private int maxProgress = 100;
    private int trackColor = -2236963;
    private int textColor = Color.parseColor("#333333");
    private int radius = 0;
    private int centerX = 0;
    private int centerY = 0;
    private String text = "0%";
    private int measuredWidth;
    private int measuredHeight;
    private int duration = 1500;
    private Paint textPaint;
    private Paint backgroundTickPaint;
    private Paint progressTickPaint;
    private ValueAnimator animator;
    private int progress;
    private final int[] gradientColors;
    private int tickLength;
    private Shader gradient;
    private int strokeWidth;
    private Matrix gradientMatrix;
    private int textY;
    private float textSize;

    public CustomProgressBar(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * Static setters that the animator listener uses to update state on each animation frame.
     */
    static void setDisplayText(CustomProgressBar circleProgressBar, String string) {
        circleProgressBar.text = string;
    }

    static void setDisplayProgress(CustomProgressBar circleProgressBar, int n) {
        circleProgressBar.progress = n;
    }

    /**
     * Places 21 ticks 10 degrees apart, starting at 190 degrees and stepping down. Index 19 lands
     * on 0 and index 20 wraps to 350, so the arc covers 200 degrees over the top and opens
     * downward. Each tick runs from radius to radius + tickLength. Taking the absolute value of
     * cos and sin, then choosing the sign by quadrant, gives the y-down screen direction. Vertical
     * positions are measured from a centre at textY + radius + tickLength.
     */
    private void drawBackgroundTicks(Canvas canvas) {
        for (int index = 0; index < 21; index++) {
            int angle = 190 - (index * 10);
            if (angle < 0) {
                // Only index 20 reaches this branch: 550 - 200 = 350.
                angle = 550 - index * 10;
            }

            double angleRad = Math.PI * angle / 180;
            double cosValue = Math.cos(angleRad);
            double sinValue = Math.sin(angleRad);

            int startX;
            int endX;
            if (angle > 90 && angle < 270) {
                startX = (int) (measuredWidth / 2 - radius * Math.abs(cosValue));
                endX = (int) (measuredWidth / 2 - (radius + tickLength) * Math.abs(cosValue));
            } else {
                startX = (int) (measuredWidth / 2 + radius * Math.abs(cosValue));
                endX = (int) (measuredWidth / 2 + (radius + tickLength) * Math.abs(cosValue));
            }

            int startY;
            int endY;
            if (angle >= 0 && angle <= 180) {
                startY = (int) (radius + tickLength - radius * Math.abs(sinValue)) + textY;
                endY = textY + (int) (radius + tickLength - (radius + tickLength) * Math.abs(sinValue));
            } else {
                startY = (int) (radius + tickLength + radius * Math.abs(sinValue)) + textY;
                endY = textY + (int) (radius + tickLength + (radius + tickLength) * Math.abs(sinValue));
            }

            canvas.drawLine(startX, startY, endX, endY, backgroundTickPaint);
        }
    }

    private void drawProgressTicks(Canvas canvas) {
        // No ticks are drawn at 0. Otherwise (progress + 5) / 5 in integer division gives 1 to 100
        // as 1, 5 as 2, 50 as 11, 95 as 20 and 100 as 21, which is every tick.
        final int ticksToDraw = progress == 0 ? 0 : (progress + 5) / 5;

        // Uses the same geometry as drawBackgroundTicks, so each progress tick covers its
        // background tick exactly.
        for (int index = 0; index < ticksToDraw; index++) {
            int angle = 190 - (index * 10);
            if (angle < 0) {
                angle = 550 - index * 10;
            }

            double angleRad = Math.PI * angle / 180;
            double cosValue = Math.cos(angleRad);
            double sinValue = Math.sin(angleRad);

            int startX;
            int endX;
            if (angle > 90 && angle < 270) {
                startX = (int) (measuredWidth / 2 - radius * Math.abs(cosValue));
                endX = (int) (measuredWidth / 2 - (radius + tickLength) * Math.abs(cosValue));
            } else {
                startX = (int) (measuredWidth / 2 + radius * Math.abs(cosValue));
                endX = (int) (measuredWidth / 2 + (radius + tickLength) * Math.abs(cosValue));
            }

            int startY;
            int endY;
            if (angle >= 0 && angle <= 180) {
                startY = (int) (radius + tickLength - radius * Math.abs(sinValue)) + textY;
                endY = textY + (int) (radius + tickLength - (radius + tickLength) * Math.abs(sinValue));
            } else {
                startY = (int) (radius + tickLength + radius * Math.abs(sinValue)) + textY;
                endY = textY + (int) (radius + tickLength + (radius + tickLength) * Math.abs(sinValue));
            }

            canvas.drawLine(startX, startY, endX, endY, progressTickPaint);
        }
    }

    /**
     * Stroke width, colours and text size come from the constructor's attributes, so this runs
     * after they are read. progressTickPaint has no shader until onMeasure sets one.
     */
    private void initPaints() {
        this.gradientMatrix = new Matrix();

        this.backgroundTickPaint = new Paint();
        this.backgroundTickPaint.setAntiAlias(true);
        this.backgroundTickPaint.setStrokeWidth(strokeWidth);
        this.backgroundTickPaint.setColor(trackColor);
        this.backgroundTickPaint.setStrokeCap(Paint.Cap.ROUND);

        this.progressTickPaint = new Paint();
        this.progressTickPaint.setAntiAlias(true);
        this.progressTickPaint.setStrokeWidth(strokeWidth);
        this.progressTickPaint.setStrokeCap(Paint.Cap.ROUND);

        this.textPaint = new Paint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setColor(textColor);
        this.textPaint.setTextSize(textSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float posX = centerX - textPaint.measureText(text) / 2;
        // sin(PI) is about 1.2e-16, so this resolves to the tick centre textY + tickLength +
        // radius. Subtracting half of ascent plus descent then centres the text vertically on it.
        final float posY = textY + (int) (tickLength + radius - radius * Math.abs(Math.sin(Math.PI))) - (textPaint.descent() + textPaint.ascent()) * 1 / 2.0f;
        canvas.drawText(text, posX, posY, textPaint);
        this.drawBackgroundTicks(canvas);
        this.drawProgressTicks(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes as given, whatever the measure mode.
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Holds sin of 10 degrees, which is how far the end ticks at 190 and 350 degrees dip below
        // the horizontal.
        double sin35 = Math.abs(Math.sin(Math.PI * 10 / 180));
        // Fits the arc top plus that dip into the height less 10, then subtracts tickLength and
        // padding. With height 300, tickLength 40 and padding 10: 290 / 1.1736 is about 247, minus
        // 50 gives 197. If that exceeds half the width, half the width less 50 is used instead.
        radius = (int) ((measuredHeight - 10) / (1 + sin35)) - (tickLength + padding);
        if (radius > measuredWidth / 2) {
            radius = measuredWidth / 2 - (tickLength + padding);
        }
        centerX = measuredWidth / 2;
        centerY = (tickLength + padding + radius);
        // Splits the unused vertical space in half to centre the gauge. For height 300 and radius
        // 197: centerY is 247, and (300 - 247 - 34.2) / 2 gives 9.
        textY = (int) ((measuredHeight - centerY - (radius * sin35)) / 2);
        float[] gradientPositions = {0.22222222f, 0.7777778f};
        // At this point getMeasuredWidth and getMeasuredHeight still return the previous pass's
        // values, so the gradient is rebuilt only on the first pass or when the size changes.
        if (gradient == null || measuredWidth != getMeasuredWidth() || measuredHeight != getMeasuredHeight()) {
            gradient = new SweepGradient(centerX, centerY, gradientColors, gradientPositions);
        }
        // The sweep starts at 3 o'clock and runs clockwise, so rotating it by 90 degrees moves the
        // colour stops at 0.222 and 0.778 to the tick angles 190 and 350. The first colour then
        // sits on the first tick and the second on the last, with the blend running over the top
        // of the arc.
        gradientMatrix.setRotate(90, centerX, centerY);
        gradient.setLocalMatrix(gradientMatrix);
        progressTickPaint.setShader(gradient);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * The target is clamped to 0..maxProgress, and any running animation is cancelled. The new
     * animation starts from the current, possibly mid-animation, progress.
     */
    public void setProgress(int progress) {
        int currentProgress = progress;
        if (currentProgress < 0) {
            currentProgress = 0;
        }

        if (currentProgress > maxProgress) {
            currentProgress = maxProgress;
        }

        if (this.animator != null) {
            this.animator.cancel();
        }
        this.animator = ValueAnimator.ofInt(this.progress, currentProgress);
        this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                setDisplayProgress(CustomProgressBar.this, (Integer) valueAnimator.getAnimatedValue());
                // The label comes from the same animated value, so text and ticks stay in step
                // frame by frame.
                setDisplayText(CustomProgressBar.this, valueAnimator.getAnimatedValue() + "%");
                postInvalidate();
            }
        });
        // Runs 1500 ms per full range, with a 500 ms minimum: 0 to 80 takes 1200 ms, while 50 to
        // 60 (150 ms) and any decrease (negative) both become 500.
        long durationValue = (currentProgress - this.progress) * duration / maxProgress;
        if (durationValue < 500L) {
            durationValue = 500L;
        }
        this.animator.setDuration(durationValue);
        this.animator.start();
    }

    public CustomProgressBar(Context context, AttributeSet attributeSet, int n) {
        super(context, attributeSet, n);
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, StyleableAttributes.attrsGroup46);
        // The attribute value is clamped to 0..100. text keeps its initial "0%" until setProgress
        // runs.
        int progressValue = typedArray.getInt(3, 0);
        if (progressValue > 100) {
            this.progress = 100;
        } else {
            this.progress = Math.max(progressValue, 0);
        }
        this.gradientColors = new int[]{typedArray.getColor(4, Color.parseColor("#37C3FF")), typedArray.getColor(0, Color.parseColor("#FF1713"))};
        // The dimension fallbacks of 30, 40 and 10 are plain pixels.
        this.textSize = typedArray.getDimension(5, 30f);
        this.tickLength = (int) typedArray.getDimension(1, 40f);
        this.strokeWidth = (int) typedArray.getDimension(2, 10);
        typedArray.recycle();
        this.initPaints();
    }
}
