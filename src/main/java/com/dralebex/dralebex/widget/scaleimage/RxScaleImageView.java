/*
 * Draws the latest frame scaled about a centre point kept in bitmap coordinates, with a total
 * scale of the fit from baseScale times the user zoom in scale (1 to 8). setImage swaps in the
 * frame and resets the zoom only when the frame size changes. Pinch, double tap and drag update
 * scale and center through zoomTo and clampCenter and report them to the listener. When not
 * zoomed, one-finger drags become side gestures tagged with the third of the view they started in,
 * and onTouchEvent ends them when the finger lifts.
 */
package com.dralebex.dralebex.widget.scaleimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Live video view: draws each frame fitted into the view, zooms with two fingers or a double tap,
 * pans while zoomed. While not zoomed, a one-finger swipe is reported as a volume/brightness
 * gesture (onScrollGesture) for the third of the view it started in.
 */
public class RxScaleImageView extends View {

    /**
     * Every call this class makes to onScaleChanged and onCenterChanged passes origin 1.
     */
    public interface OnStateChangedListener {
        void onScaleChanged(float newScale, int origin);

        void onCenterChanged(PointF newCenter, int origin);

        void onScrollGesture(int centerSide, int currentScale, float percent, boolean rightToLeft);

        void onGestureEnd();
    }

    /** Minimum scale types as in the setMinimumScaleType callers: fit inside, or crop to fill. */
    public static final int SCALE_TYPE_CENTER_INSIDE = 1;
    public static final int SCALE_TYPE_CENTER_CROP = 2;
    private static final float MAX_SCALE = 8f;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private final PointF center = new PointF();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private Bitmap bitmap;
    private float scale = 1f;
    private float doubleTapZoomScale = 2f;
    private int minimumScaleType = SCALE_TYPE_CENTER_INSIDE;
    private boolean horizontalGesture;
    private boolean uprightImageVideo;
    /**
     * Index of the third of the view where the current swipe began, or -1 between swipes; it is
     * fixed on the first scroll and cleared when the touch ends.
     */
    private int gestureSide = -1;
    private OnStateChangedListener listener;

    public RxScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A single tap, once confirmed not to be part of a double tap, goes to the view's
                // normal click handling.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles between the unzoomed fit and doubleTapZoomScale, zooming about the tap
                // point.
                zoomTo(scale > 1f ? 1f : doubleTapZoomScale, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Drags are ignored during a pinch and when the detector has no down event.
                if (scaleDetector.isInProgress() || e1 == null) {
                    return false;
                }
                if (scale > 1f) {
                    // The centre moves against the finger so the image follows it, and it is then
                    // kept inside the frame.
                    center.offset(distanceX / scale, distanceY / scale);
                    clampCenter();
                    if (listener != null) {
                        listener.onCenterChanged(new PointF(center.x, center.y), 1);
                    }
                    invalidate();
                    return true;
                }
                if (listener != null && getWidth() > 0 && getHeight() > 0) {
                    // Horizontal mode (wide frame shown full screen): moves along x adjust, the
                    // side is taken from y; otherwise moves along y adjust, the side from x.
                    if (gestureSide < 0) {
                        // Example: in vertical mode, a swipe starting at x=700 in a 900 px wide
                        // view gives side (int)(2100/900) = 2, the right third.
                        gestureSide = horizontalGesture
                                ? (int) (e1.getY() * 3 / getHeight())
                                : (int) (e1.getX() * 3 / getWidth());
                    }
                    // This step's movement as a fraction of the view size, positive when the
                    // finger moves up or left.
                    float percent = horizontalGesture ? distanceX / getWidth() : distanceY / getHeight();
                    // The zoom passes as 1 here, because this branch runs only at scale 1. The
                    // last flag is true only in horizontal mode when the video is not upright.
                    listener.onScrollGesture(gestureSide, (int) scale, percent,
                            horizontalGesture && !uprightImageVideo);
                }
                return true;
            }
        });
    }

    public void setImage(ImageSource source) {
        // A frame of the same size keeps the current zoom and pan and only redraws. The first
        // frame, or one of a new size, is re-centred at zoom 1 without notifying the listener.
        boolean sizeChanged = bitmap == null || bitmap.getWidth() != source.getBitmap().getWidth()
                || bitmap.getHeight() != source.getBitmap().getHeight();
        bitmap = source.getBitmap();
        if (sizeChanged) {
            resetScale(false);
        } else {
            invalidate();
        }
    }

    public void setDoubleTapZoomScale(int scale) {
        this.doubleTapZoomScale = scale;
    }

    public void setMinimumScaleType(int type) {
        this.minimumScaleType = type;
        invalidate();
    }

    public void setGestureType(boolean horizontal) {
        this.horizontalGesture = horizontal;
    }

    public void setIsUprightImageVideo(boolean upright) {
        this.uprightImageVideo = upright;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Back to zoom 1, centred. With notify the listener hears the new scale.
     */
    public void resetScale(boolean notify) {
        scale = 1f;
        // With no bitmap, the old centre is kept.
        if (bitmap != null) {
            center.set(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        }
        if (notify && listener != null) {
            listener.onScaleChanged(scale, 1);
        }
        invalidate();
    }

    /**
     * Re-fits the frame after the view's layout params changed.
     */
    public void refreshView() {
        requestLayout();
        resetScale(false);
    }

    /**
     * Scale from bitmap to view pixels: the smaller ratio fits the whole frame inside the view,
     * and the larger one (center crop) fills it. A 1920x1080 frame in a 960x960 view gives 0.5
     * inside or about 0.889 crop. Returns 1 before layout or without a frame.
     */
    private float baseScale() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return 1f;
        }
        float sx = (float) getWidth() / bitmap.getWidth();
        float sy = (float) getHeight() / bitmap.getHeight();
        return minimumScaleType == SCALE_TYPE_CENTER_CROP ? Math.max(sx, sy) : Math.min(sx, sy);
    }

    private void zoomTo(float target, float focusX, float focusY) {
        if (bitmap == null) {
            return;
        }
        target = Math.max(1f, Math.min(MAX_SCALE, target));
        float base = baseScale();
        // Keep the image point under the focus where it is.
        float imageX = center.x + (focusX - getWidth() / 2f) / (base * scale);
        float imageY = center.y + (focusY - getHeight() / 2f) / (base * scale);
        scale = target;
        // Picks the centre that puts that same point under the focus at the new scale. With base 1
        // and center.x 500, a focus 100 px right of centre zoomed from 1 to 2 gives imageX 600 and
        // a new center.x of 600 - 50 = 550.
        center.set(imageX - (focusX - getWidth() / 2f) / (base * scale),
                imageY - (focusY - getHeight() / 2f) / (base * scale));
        clampCenter();
        if (listener != null) {
            listener.onScaleChanged(scale, 1);
        }
        invalidate();
    }

    /**
     * Keeps the visible window inside the bitmap. halfW and halfH are half the visible span in
     * bitmap pixels, capped at half the bitmap; for example, a 1000 px wide bitmap shown at 1 in a
     * 500 px view keeps center.x within 250..750. Requires a non-null bitmap.
     */
    private void clampCenter() {
        float shown = baseScale() * scale;
        float halfW = Math.min(bitmap.getWidth() / 2f, getWidth() / 2f / shown);
        float halfH = Math.min(bitmap.getHeight() / 2f, getHeight() / 2f / shown);
        center.x = Math.max(halfW, Math.min(bitmap.getWidth() - halfW, center.x));
        center.y = Math.max(halfH, Math.min(bitmap.getHeight() - halfH, center.y));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new view size changes the fit scale, so zoom and pan start over.
        resetScale(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Up or cancel ends any swipe: the side is cleared for the next one, and the listener is
        // told whether or not a gesture was reported.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            gestureSide = -1;
            if (listener != null) {
                listener.onGestureEnd();
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A recycled frame is skipped, because drawing it would throw.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        float shown = baseScale() * scale;
        matrix.reset();
        // Maps the bitmap point center to the view's middle: shift that point to the origin, scale
        // by fit times zoom, then move it to the middle of the view.
        matrix.postTranslate(-center.x, -center.y);
        matrix.postScale(shown, shown);
        matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        canvas.drawBitmap(bitmap, matrix, paint);
    }
}
