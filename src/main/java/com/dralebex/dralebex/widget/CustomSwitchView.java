/*
 * Draws an on/off toggle as a rounded track with a circular thumb, and animates the thumb between
 * the two ends. A main-thread handler moves the thumb 5 pixels per message and calls invalidate.
 * dispatchDraw, not the handler, decides when the thumb has reached an end, and only then sets
 * checked, state and the listener callback. A touch release and setChecked both enter the sliding
 * state 2. The geometry fields come from onSizeChanged or setLayoutParams and are shared by the
 * drawing, touch and animation code.
 */
package com.dralebex.dralebex.widget;

import app.media.Logger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * 自定义开关，类似IOS系统的开关样式
 */
public class CustomSwitchView extends View{

    private String logTag = "CustomSwitchView>>";
    private Paint paint;
    /**
     * Drawing mode: 0 is off, 1 is on and 2 is sliding. State 2 ends when dispatchDraw sees the
     * thumb at an end.
     */
    private int state;
    /**
     * Track size in pixels. These defaults apply only until onSizeChanged, or setLayoutParams with
     * real sizes, replaces them.
     */
    private float viewWidth = 40;
    private float viewHeight = 20;
    /**
     * Half the height. It is both the track's and the thumb's corner radius, and also the thumb
     * centre's y.
     */
    private float radius = 10;
    private int colorOn = 0xFF00BF00;
    private int colorOff = 0xFFF5F5F5;
    private int colorBorder = 0xFFA1A1A1;
    private int colorThumb = 0xFFFFFFFF;
    private boolean checked = false;
    /**
     * Thumb centre x. It rests at radius when off and at viewWidth - radius when on. It starts at
     * 0, which the first ACTION_UP snaps to an end before animating.
     */
    private float thumbX = 0;
    /**
     * Set by setChecked so the next arrival at an end skips the listener. That arrival clears it
     * again.
     */
    private boolean silentUpdate = false;

    /**
     * Runs on the main looper, the same thread that draws, so thumbX and state change only between
     * draws.
     */
    private Handler animHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:// control thumb
                    // Message 0 only forwards to message 1, the step loop used when a release
                    // leaves the thumb mid-track.
                    animHandler.sendEmptyMessage(1);
                    break;
                case 1:
                    // The thumb moves away from the side that checked names, so a checked switch
                    // slides left.
                    if (checked)
                        thumbX -= 5;
                    else
                        thumbX += 5;
                    invalidate();
                    // Stops once the thumb is at or past an end, leaving the clamping to
                    // dispatchDraw. Otherwise it loops through message 0 again.
                    if (thumbX <= radius || thumbX >= viewWidth - radius) {
                        break;
                    }
                    animHandler.sendEmptyMessage(CONTROL_THUMB);
                    break;
                case 2:// sliding
                    if (checked)
                        thumbX -= 5;
                    else
                        thumbX += 5;
                    invalidate();
                    // Example: width 40, radius 10, off at 10 gives 15, 20, 25, 30 and then stops,
                    // and the draw at 30 sets checked and state 1. The test is strict, so a step
                    // that lands exactly on an end also stops.
                    if (thumbX > radius && thumbX < viewWidth - radius)
                        animHandler.sendEmptyMessage(CONTROL_SLIDING);
                    break;
            }
        }
    };
    private final static int CONTROL_THUMB = 0;
    private final static int CONTROL_SLIDING = 2;
    /**
     * Must not be null, since dispatchDraw calls it without a check on each non-silent arrival.
     */
    private OnStatusChangedListener statusListener;
    /**
     * Inset in pixels applied to every rectangle and to the thumb's drawn radius.
     */
    private int strokeWidth = 1;

    public interface OnStatusChangedListener {
        void onStatusChanged(View view, boolean isOpen);
    }

    public CustomSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        // The default listener only copies the new value into checked, which dispatchDraw has
        // already set. setOnStatusChangedListener replaces it.
        statusListener = new OnStatusChangedListener() {
            @Override
            public void onStatusChanged(View view, boolean isOpen) {
                checked = isOpen;
            }
        };
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // A new Paint is built on each draw, and every shape shares it, switching colour and style
        // before each one.
        paint = new Paint();
        paint.setAntiAlias(true);
        if (state == 0) { // off
            paint.setColor(colorOff);
            paint.setStyle(Paint.Style.FILL);

            RectF rectFOff = new RectF(strokeWidth, strokeWidth,  viewWidth - strokeWidth, viewHeight - strokeWidth);
            canvas.drawRoundRect(rectFOff, radius - strokeWidth, radius - strokeWidth, paint);

            paint.setColor(colorBorder);
            RectF rectFBorderRoundRect = new RectF(strokeWidth, strokeWidth, viewWidth - strokeWidth, viewHeight - strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(rectFBorderRoundRect, radius - strokeWidth, radius - strokeWidth, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colorThumb);
            // Thumb at the left end, centred at (radius, radius).
            canvas.drawCircle(radius, radius, radius - strokeWidth, paint);

            paint.setColor(colorBorder);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(radius, radius, radius - strokeWidth, paint);

        } else if (state == 1) {// on
            paint.setColor(colorOn);
            paint.setStyle(Paint.Style.FILL);
            RectF rectFOn = new RectF(strokeWidth, strokeWidth, viewWidth - strokeWidth, viewHeight - strokeWidth);
            canvas.drawRoundRect(rectFOn, radius - strokeWidth, radius - strokeWidth, paint);

            paint.setColor(colorBorder);
            RectF rectFBorderRoundRect = new RectF(strokeWidth, strokeWidth, viewWidth - strokeWidth, viewHeight - strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(rectFBorderRoundRect, radius - strokeWidth, radius - strokeWidth, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colorThumb);
            // Thumb at the right end.
            canvas.drawCircle(viewWidth - radius, radius, radius - strokeWidth, paint);

            paint.setColor(colorBorder);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(viewWidth - radius, radius, radius - strokeWidth, paint);

        } else if (state == 2) { // sliding
            // Arrival at either end sets the result here, during drawing, and clamps thumbX, so a
            // step that overshot by up to 5 pixels is drawn at the end.
            if (thumbX <= radius) {
                checked = false;
                state = 0;
                thumbX = radius;
                // A silent arrival from setChecked uses up the flag instead of notifying.
                if (silentUpdate) {
                    silentUpdate = false;
                } else {
                    statusListener.onStatusChanged(this, checked);
                }
            } else if (thumbX >= viewWidth - radius) {
                checked = true;
                thumbX = viewWidth - radius;
                state = 1;
                if (silentUpdate) {
                    silentUpdate = false;
                } else {
                    statusListener.onStatusChanged(this, checked);
                }
            }

            paint.setColor(colorOn);
            paint.setStyle(Paint.Style.FILL);
            // The on colour fills from the left edge to the thumb's right side and the off colour
            // from the thumb's left side to the right edge, so the two overlap under the thumb.
            RectF rectFOn = new RectF(strokeWidth, strokeWidth, thumbX + radius - strokeWidth, viewHeight - strokeWidth);
            canvas.drawRoundRect(rectFOn, radius - strokeWidth, radius - strokeWidth, paint);

            paint.setColor(colorOff);
            paint.setStyle(Paint.Style.FILL);
            RectF rectFOff = new RectF(thumbX - radius + strokeWidth, strokeWidth, viewWidth - strokeWidth, viewHeight - strokeWidth);
            canvas.drawRoundRect(rectFOff, radius - strokeWidth, radius - strokeWidth, paint);

            paint.setColor(colorBorder);
            RectF rectFBorderRoundRect = new RectF(strokeWidth, strokeWidth, viewWidth - strokeWidth, viewHeight - strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(rectFBorderRoundRect, radius - strokeWidth, radius - strokeWidth, paint);

            paint.setColor(colorThumb);
            paint.setStyle(Paint.Style.FILL);
            // The thumb is drawn last so it sits over both fills and the border.
            canvas.drawCircle(thumbX, radius, radius - strokeWidth, paint);

            paint.setColor(colorBorder);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(thumbX, radius, radius - strokeWidth, paint);

        }
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: w 40, h 20 gives width 40. w 30, h 30 gives width 60, since the track is never
        // narrower than twice its height.
        viewHeight = h;
        if (h < w) {
            viewWidth = w;
        } else {
            viewWidth = 2 * h;
        }
        // The shift halves the height rounding down, so h 21 gives radius 10.
        radius = h >> 1;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A switch made unclickable with setSwitchClickable takes no taps.
        if (!isClickable()) {
            return false;
        }
        // Get action for touch event
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Returning false while sliding rejects the whole gesture, so this view gets no
                // ACTION_UP until the animation has ended.
                return state != 2;
            case MotionEvent.ACTION_UP:
                Logger.logInfo(logTag, "ACTION_UP ");
                state = 2;
                // A thumb left strictly between the ends takes the message 0/1 loop from where it
                // is.
                if (thumbX > radius && thumbX < viewWidth - radius) {
                    animHandler.sendEmptyMessage(CONTROL_THUMB);
                    return true;
                } else {
                    // At rest, the thumb is snapped to the end matching checked, which also
                    // replaces the initial thumbX of 0. The message 2 loop then slides it to the
                    // other end.
                    if (checked)
                        thumbX = viewWidth - radius;
                    else
                        thumbX = radius;
                }
                animHandler.sendEmptyMessage(CONTROL_SLIDING);
                break;
            case MotionEvent.ACTION_CANCEL:
                Logger.logInfo(logTag, "ACTION_CANCEL: ");
                break;
        }
        return super.onTouchEvent(event);
    }

    public void setChecked(boolean checked) {
        // At rest, a request for the current value does nothing.
        if (state != 2) {
            if (this.checked == checked) {
                return;
            }
        } else {
            if (this.checked == checked) {
                // While sliding, checked is flipped when it equals the request, so the step below
                // moves the thumb past the requested end.
                this.checked = !this.checked;
            }
        }
        // The thumb is placed at the requested end and one message 2 step pushes it past that end,
        // so the next draw sets the value with no visible slide. Example: off with width 40 goes
        // 30, then 35, clamped to 30, state 1.
        if (checked)
            thumbX = viewWidth - radius;
        else
            thumbX = radius;
        state = 2;
        silentUpdate = true;
        animHandler.sendEmptyMessage(CONTROL_SLIDING);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // MATCH_PARENT and WRAP_CONTENT are no sizes; onSizeChanged sets them once laid out.
        if (params.width < 0 || params.height < 0) {
            return;
        }
        int height = params.height;
        int width = params.width;
        // Same sizing rule as onSizeChanged, applied as soon as explicit pixel sizes are set.
        viewHeight = height;
        if (height < width) {
            viewWidth = width;
        } else {
            viewWidth = 2 * height;
        }
        radius = height >> 1;
    }

    public void setOnStatusChangedListener(OnStatusChangedListener statusChangedListener) {
        statusListener = statusChangedListener;
    }

    public void setSwitchClickable(boolean clickable) {
        // onTouchEvent checks this first, and setChecked still works while the switch is not
        // clickable.
        setClickable(clickable);
    }
}
