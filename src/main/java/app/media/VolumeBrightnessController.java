/*
 * Connects a scalable image view's gestures to window brightness, music-stream volume and an
 * on-screen zoom label. Scroll callbacks choose brightness or volume from the side and direction.
 * Each call steps the value up or down by comparing its position with the previous one, applies
 * it, and shows a centered overlay with a progress bar. onGestureEnd resets the positions and
 * hides the overlays 500 ms later through handler message 0. Scale changes show a label such as
 * "2.3X", and release detaches the listeners and drops the references.
 */
package app.media;

import com.dralebex.dralebex.R;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralebex.dralebex.widget.scaleimage.RxScaleImageView;

public class VolumeBrightnessController implements View.OnClickListener, RxScaleImageView.OnStateChangedListener {

    private RxScaleImageView imageView;
    private Activity activity;
    private RelativeLayout container;
    private View.OnClickListener clickListener;
    private View overlayView;
    private ImageView overlayIcon;
    private TextView zoomLabel;

    /**
     * brightness is held within 0 to maxBrightness by the clamps in adjustBrightness.
     */
    private int brightness;
    private int maxBrightness;
    private AudioManager audioManager;
    /**
     * These defaults remain only when there is no AudioManager. The volume is a float so that
     * fractional steps add up between changes to the stream's integer volume.
     */
    private float currentVolume = 7;
    private int maxVolume = 15;
    /**
     * Reset to 0 at each gesture end, so the first call of a gesture raises the value for any
     * positive position and lowers it otherwise.
     */
    private float lastBrightnessPosition = 0;
    private float lastVolumePosition = 0;
    private int topOffset = 0; // 顶部偏移量，用于调整缩放倍数显示的位置

    /**
     * Only message 0 is handled, and it hides both the zoom label and the overlay.
     */
    private Handler hideHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                hideOverlays();
            }
            return false;
        }
    });

    public VolumeBrightnessController(RxScaleImageView imageView, Activity activity, RelativeLayout container, View.OnClickListener clickListener) {
        this.activity = activity;
        this.container = container;
        this.imageView = imageView;
        this.clickListener = clickListener;
        this.imageView.setOnStateChangedListener(this);
        this.imageView.setOnClickListener(this);
        this.imageView.setDoubleTapZoomScale(4);
        // Uses 125 when the system setting can't be read.
        this.brightness = readScreenBrightness(activity);
        this.maxBrightness = (int) AppUtils.getMaxBrightness();
        this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * For example, at density 2.0, 15 dp gives 30 px.
     */
    public static float dpToPx(Context context, float dpValue) {
        return dpValue * context.getResources().getDisplayMetrics().density;
    }

    private int readScreenBrightness(Activity activity) {
        return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 125);
    }

    private void hideOverlays() {
        if (zoomLabel != null) {
            zoomLabel.setVisibility(View.GONE);
        }
        if (overlayView != null) {
            overlayView.setVisibility(View.INVISIBLE);
        }
    }

    public static void setWindowBrightness(Activity activity, int brightness, int maxBrightness) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Turns the level into the 0 to 1 fraction that the window expects. For example, 128 out
        // of 255 gives about 0.50.
        float f = brightness * 1F / maxBrightness;
        params.screenBrightness = f;
        window.setAttributes(params);
    }

    private void adjustBrightness(float position) {
        if (lastBrightnessPosition < position) {
            //增加亮度
            brightness = brightness + maxBrightness * 6 / 255;
            if (brightness > maxBrightness) {
                //最大亮度
                brightness = maxBrightness;
            }
        } else {
            //降低亮度
            brightness = brightness - maxBrightness * 6 / 255;
            if (brightness < 0) {
                //最小亮度(0)
                brightness = 0;
            }
        }
        // The overlay's progress bar uses maxBrightness as its maximum.
        showOverlay(container, 0, brightness, maxBrightness);
        setWindowBrightness(activity, brightness, maxBrightness);
        lastBrightnessPosition = position;
    }

    /**
     * The overlay is inflated once and added to the container on first use. Category 0 shows the
     * brightness icon and any other value shows the volume icon. The value is cut to an int for
     * the progress bar.
     */
    private void showOverlay(RelativeLayout container, int category, float percent, int max) {
        if (overlayView == null) {
            overlayView = LayoutInflater.from(activity).inflate(R.layout.layout_volume_brightness, null);
            overlayIcon = (ImageView) overlayView.findViewById(R.id.iv_level_icon);
        }
        overlayView.setVisibility(View.VISIBLE);
        if (overlayView.getParent() == null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            container.addView(overlayView, layoutParams);
        }
        if (category == 0) {
            // 亮度图标
            overlayIcon.setBackgroundResource(R.mipmap.ic_brightness);
        } else {
            // 音量图标
            overlayIcon.setBackgroundResource(R.mipmap.ic_volume);
        }
        ProgressBar progressBar = (ProgressBar) overlayView.findViewById(R.id.pb_level);
        progressBar.setMax(max);
        progressBar.setProgress((int) percent);
    }

    private void showZoomLabel(View view, float scale) {
        if (view instanceof RelativeLayout) {
            // Rounds to one decimal. For example, 2.347 becomes 23.47, then 23, then 2.3.
            scale = (float) (Math.round(scale * 10f)) / 10f;
            if (zoomLabel == null) {
                zoomLabel = new TextView(activity);
                zoomLabel.setTextColor(Color.WHITE);
                zoomLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(dpToPx(view.getContext(), 15));
                drawable.setStroke(1, Color.parseColor("#50000000"));
                drawable.setColor(Color.parseColor("#50000000"));
                zoomLabel.setBackground(drawable);
                zoomLabel.setPadding(20, 3, 20, 3);
            }
            zoomLabel.setVisibility(View.VISIBLE);
            zoomLabel.setText(scale + "X");
            // The label is added once, so a topOffset set after the first display doesn't move it.
            if (zoomLabel.getParent() == null) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = (int) dpToPx(view.getContext(), 10);
                layoutParams.topMargin = (int) dpToPx(view.getContext(), 10) + topOffset;
                ((RelativeLayout) view).addView(zoomLabel, layoutParams);
            }
        }
    }

    private void adjustVolume(float position) {
        if (lastVolumePosition < position) {
            //增加音量
            currentVolume = (float) (currentVolume + maxVolume * 0.4 / 15);
            if (currentVolume > maxVolume) {
                currentVolume = maxVolume;
            }
        } else {
            //降低音量
            currentVolume = (float) (currentVolume - maxVolume * 0.4 / 15);
            if (currentVolume < 0) {
                currentVolume = 0;
            }
        }
        lastVolumePosition = position;
        if (audioManager != null) {
            // The float is cut to an int, and flag 0 shows no system volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) currentVolume, 0);
            showOverlay(container, 1, currentVolume, maxVolume);
        }
    }

    @Override
    public void onScrollGesture(int centerSide, int currentScale, float percent, boolean rightToLeft) {
        // Moving right to left, side 0 adjusts brightness. Moving the other way, side 2 does.
        // Every other case adjusts volume.
        if (rightToLeft) {
            if (centerSide == 0) {
                //调整亮度
                adjustBrightness(percent);
            } else {
                //调整音量
                adjustVolume(percent);
            }
        } else {
            if (centerSide == 2) {
                //调整亮度
                adjustBrightness(percent);
            } else {
                //调整音量
                adjustVolume(percent);
            }
        }
    }

    @Override
    public void onCenterChanged(PointF newCenter, int currentScale) {

    }

    @Override
    public void onScaleChanged(float newScale, int currentScale) {
        // The zoom label is always placed in the container passed to the constructor, not in the
        // image view.
        showZoomLabel(container, newScale);
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }

    @Override
    public void onGestureEnd() {
        lastBrightnessPosition = 0;
        lastVolumePosition = 0;
        if (hideHandler != null) {
            hideHandler.removeMessages(0);
            // Clearing any pending message first means only the latest 500 ms hide request fires.
            hideHandler.sendEmptyMessageDelayed(0, 500);
        }
    }

    public void changeVolumeBy(int step) {
        // Each step is one fifteenth of the maximum. With a maximum of 15, a step of 1 adds
        // exactly 1, and the result is clamped to 0 through maxVolume.
        currentVolume = currentVolume + step * maxVolume / 15f;
        if (currentVolume > maxVolume) {
            currentVolume = maxVolume;
        }
        if (currentVolume < 0) {
            currentVolume = 0;
        }
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) currentVolume, 0);
            showOverlay(container, 1, currentVolume, maxVolume);
            hideHandler.removeMessages(0);
            hideHandler.sendEmptyMessageDelayed(0, 500);
        }
    }

    /**
     * Detaches both listeners from the view and drops the view, activity, container, listener and
     * handler references.
     */
    public void release() {
        if (imageView != null) {
            imageView.setOnStateChangedListener(null);
            imageView.setOnClickListener(null);
        }
        imageView = null;
        activity = null;
        container = null;
        clickListener = null;
        hideHandler = null;
    }

    /**
     * Read only when the zoom label is first attached to the container.
     */
    public void setTopOffset(int offset) {
        this.topOffset = offset;
    }
}
