/*
 * Shows an image fitted and centred, lets the user zoom it from 1x to 4x by pinch or double tap,
 * and lets them pan it while zoomed. baseMatrix holds the fit transform. drawMatrix starts as a
 * copy of it and collects every later zoom and pan before going to the ImageView, while scale
 * tracks the zoom relative to the fit. resetMatrix restores both on a new drawable or a size
 * change.
 */
package com.dralebex.dralebex.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that fits its image, zooms with two fingers or a double tap (up to 4x), pans while
 * zoomed, and reports a long press to its listener.
 */
public class ScaleView extends AppCompatImageView {

    public interface OnLongClickListener {
        void onLongClick(ScaleView view);
    }

    private static final float MAX_SCALE = 4f;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private float scale = 1f;
    private OnLongClickListener longClickListener;

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // All zooming and panning relies on MATRIX mode, where the ImageView draws with the matrix
        // passed to setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector go on to report the rest of this touch.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning works only while zoomed; at the fitted size, drags do nothing.
                if (scale > 1f) {
                    drawMatrix.postTranslate(-distanceX, -distanceY);
                    setImageMatrix(drawMatrix);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (scale > 1f) {
                    resetMatrix();
                } else {
                    zoom(2f, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (longClickListener != null) {
                    longClickListener.onLongClick(ScaleView.this);
                }
            }
        });
    }

    public void setLongClickListener(OnLongClickListener listener) {
        this.longClickListener = listener;
    }

    /**
     * Applies only the part of the factor that survives clamping the zoom to 1..MAX_SCALE.
     * Example: at scale 3 a factor of 2 asks for 6, which is clamped to 4, so the matrix is scaled
     * by 4/3 about the focus.
     */
    private void zoom(float factor, float focusX, float focusY) {
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        factor = target / scale;
        scale = target;
        drawMatrix.postScale(factor, factor, focusX, focusY);
        setImageMatrix(drawMatrix);
    }

    /**
     * Fits the drawable into the view, centred, at zoom 1.
     */
    private void resetMatrix() {
        Drawable drawable = getDrawable();
        baseMatrix.reset();
        // Without a drawable of positive size, or before layout, the base stays identity, which
        // avoids dividing by zero.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            // The smaller ratio fits the whole image: a 400x200 image in a 200x200 view gets fit
            // 0.5 and offset (0, 50).
            float fit = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                    (float) getHeight() / drawable.getIntrinsicHeight());
            baseMatrix.postScale(fit, fit);
            baseMatrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * fit) / 2f,
                    (getHeight() - drawable.getIntrinsicHeight() * fit) / 2f);
        }
        scale = 1f;
        drawMatrix.set(baseMatrix);
        setImageMatrix(drawMatrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor sets android:src before this class's fields exist.
        if (baseMatrix != null) {
            resetMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and returning true keeps the rest of the touch stream
        // coming to this view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
