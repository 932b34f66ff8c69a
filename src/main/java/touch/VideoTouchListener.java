/*
 * Turns touches on the video view into renderer zoom and pan calls, tap callbacks and, in full
 * screen, brightness and volume changes. onTouch filters each gesture at its down event, then
 * feeds every event to a ScaleGestureDetector and then a GestureDetector. The detector callbacks
 * share the per-gesture fields adjusting and pendingVolume, which are reset on each down. The
 * renderer and listener are optional and set through chained setters. After release, onTouch
 * returns false for every event.
 */
package touch;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import app.media.GLFrameRenderer;

/**
 * Touches on the live video: pinch zooms and a drag pans the picture through the renderer, a
 * double tap toggles zoom, a single tap goes to the listener. In full screen, a vertical drag on an
 * unzoomed picture sets the screen brightness (left half) or the music volume (right half).
 * Touches that start above the top offset are left to the views there.
 */
public class VideoTouchListener implements View.OnTouchListener {
    private Activity activity;
    private GLFrameRenderer renderer;
    private LightVolumeTouchListener listener;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private boolean fullScreen;
    private int topOffset;
    /**
     * True for a gesture whose down event fell above topOffset; every event of that gesture then
     * returns false.
     */
    private boolean ignoring;
    /**
     * Set at the first brightness or volume step of a gesture, so onGestureStart fires once per
     * gesture.
     */
    private boolean adjusting;
    /**
     * Part of the volume drag not yet turned into whole volume steps, carried between scroll
     * events.
     */
    private float pendingVolume;

    public VideoTouchListener(Activity activity) {
        this.activity = activity;
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) {
                    listener.onTap();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (renderer != null) {
                    renderer.animateZoom(e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A pinch also produces scroll events; those are dropped here so the pinch only
                // zooms.
                if (scaleDetector.isInProgress() || renderer == null) {
                    return false;
                }
                // Brightness and volume respond only in full screen, at a scale of 1 or below, and
                // to drags more vertical than horizontal. Every other drag pans.
                if (fullScreen && renderer.getScale() <= 1f && Math.abs(distanceY) > Math.abs(distanceX)) {
                    if (!adjusting) {
                        adjusting = true;
                        if (listener != null) {
                            listener.onGestureStart();
                        }
                    }
                    View view = VideoTouchListener.this.activity.getWindow().getDecorView();
                    // distanceY is the previous y minus the current one, so dragging up is
                    // positive and raises the value. A drag over the whole window height adds 1.0.
                    float fraction = distanceY / view.getHeight();
                    // The side is chosen per scroll event from the current x, so one drag can
                    // switch between brightness and volume when it crosses the middle.
                    if (e2.getX() < view.getWidth() / 2f) {
                        changeBrightness(fraction);
                    } else {
                        changeVolume(fraction);
                    }
                } else {
                    renderer.applyPan(-distanceX, distanceY, false);
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (renderer != null) {
                    // getScaleFactor is the change since the previous scale event, not since the
                    // pinch began.
                    renderer.applyZoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), -1);
                }
                return true;
            }
        });
    }

    private void changeBrightness(float fraction) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // A negative brightness means the window follows the system setting, so 0.5 is used as the
        // starting point. The result is kept between 0.01 and 1, never reaching 0.
        float current = params.screenBrightness < 0 ? 0.5f : params.screenBrightness;
        params.screenBrightness = Math.max(0.01f, Math.min(1f, current + fraction));
        activity.getWindow().setAttributes(params);
    }

    private void changeVolume(float fraction) {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        pendingVolume += fraction;
        // Each 1/(2·max) of window height is one volume unit. Example: with max 15 and
        // pendingVolume 0.02, round(0.6) gives 1 step. The used part is then subtracted, leaving
        // about -0.013 to carry into the next scroll.
        int step = Math.round(pendingVolume * max * 2);
        if (step != 0) {
            pendingVolume -= step / (max * 2f);
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + step;
            // The result is clamped to 0..max and set with no flags, so no system volume panel is
            // requested.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(max, volume)), 0);
        }
    }

    public VideoTouchListener setRenderer(GLFrameRenderer renderer) {
        this.renderer = renderer;
        return this;
    }

    public VideoTouchListener setLightVolumeListener(LightVolumeTouchListener listener) {
        this.listener = listener;
        return this;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    /** Height in pixels of the views laid over the top of the video. */
    public void setTopOffset(int topOffset) {
        this.topOffset = topOffset;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (gestureDetector == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The ignore decision and the per-gesture state are set only at ACTION_DOWN and hold
            // for the rest of the gesture.
            ignoring = event.getY() < topOffset;
            adjusting = false;
            pendingVolume = 0f;
        }
        if (ignoring) {
            return false;
        }
        // The scale detector runs first so isInProgress is already current when onScroll checks
        // it.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && renderer != null) {
            renderer.redrawIfScaleBelowFit();
        }
        // Returning true keeps the rest of the gesture's events coming to this listener.
        return true;
    }

    public void release() {
        // The detectors are dropped as well, so even if a renderer is set again, onTouch keeps
        // returning false.
        activity = null;
        renderer = null;
        listener = null;
        gestureDetector = null;
        scaleDetector = null;
    }

    /**
     * onGestureStart fires before the first brightness or volume change of a gesture. onTap fires
     * only once a double tap has been ruled out.
     */
    public interface LightVolumeTouchListener {

        /** A brightness or volume drag begins. */
        void onGestureStart();

        void onTap();
    }
}
