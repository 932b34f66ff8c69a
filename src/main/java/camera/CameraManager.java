/*
 * Wraps the legacy android.hardware.Camera API for a scanner: open claims the default back camera,
 * sets preview size, continuous focus and a 90-degree display rotation, and binds it to a
 * SurfaceHolder. After open, startPreview and stopPreview toggle the preview through the
 * previewing flag, and requestPreviewFrame delivers a single frame to a Handler using the
 * resolution recorded by open. close stops the preview and releases the camera; every method that
 * touches camera is synchronized on this instance.
 */
package camera;

import android.app.Application;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/** The back camera of the QR scanner, shown in portrait. */
@SuppressWarnings("deprecation")
public class CameraManager {
    private final Application application;
    /**
     * Null before open and after close; the preview methods and close check it before any camera
     * call.
     */
    private Camera camera;
    private Point resolution;
    /**
     * True from startPreview until the next stopPreview, so repeated start or stop calls do
     * nothing.
     */
    private boolean previewing;

    public CameraManager(Application application) {
        this.application = application;
    }

    /** Opens the back camera, picks the preview size nearest the screen's and shows it on the holder. */
    public synchronized void open(SurfaceHolder holder) throws IOException {
        Camera opened = Camera.open();
        if (opened == null) {
            // Camera.open returns null on a device without a back-facing camera; the exception
            // leaves the camera field as it was.
            throw new IOException("No back camera");
        }
        camera = opened;
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = bestPreviewSize(parameters.getSupportedPreviewSizes());
        // With no supported sizes the camera keeps its default preview size.
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        // Rotates only the on-screen preview for portrait; frame data from the preview callback
        // stays in the camera's landscape orientation.
        camera.setDisplayOrientation(90);
        camera.setPreviewDisplay(holder);
        // Read back after setParameters, so resolution holds the size actually in use, including
        // the default when none was chosen.
        Camera.Size preview = camera.getParameters().getPreviewSize();
        resolution = new Point(preview.width, preview.height);
    }

    /** The largest landscape size whose aspect is nearest the screen's. */
    private Camera.Size bestPreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        int screenLong = Math.max(application.getResources().getDisplayMetrics().widthPixels,
                application.getResources().getDisplayMetrics().heightPixels);
        int screenShort = Math.min(application.getResources().getDisplayMetrics().widthPixels,
                application.getResources().getDisplayMetrics().heightPixels);
        // Long side over short side, to match each preview size's width over height, since those
        // sizes are landscape.
        float screenRatio = (float) screenLong / screenShort;
        Camera.Size best = null;
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            float diff = Math.abs((float) size.width / size.height - screenRatio);
            // A size wins when its aspect is closer by more than 0.01, or within 0.01 and larger
            // in area. For a 1080x1920 screen (ratio about 1.778) and sizes 640x480, 1280x720,
            // 1920x1080: 640x480 is taken first (diff 0.444), 1280x720 replaces it with diff 0,
            // then 1920x1080 ties at 0 and wins on area.
            if (best == null || diff < bestDiff - 0.01f
                    || (Math.abs(diff - bestDiff) <= 0.01f && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void close() {
        if (camera != null) {
            // The preview is stopped before release, which also clears any pending one-shot
            // callback.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Preview size in camera pixels (landscape: x is the long side). */
    public Point getResolution() {
        return resolution;
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            // Drops a frame request still waiting, so no message reaches the handler after the
            // preview stops.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /** The next preview frame (NV21) is sent to handler as message what, with width and height as arg1 and arg2. */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        // Without a running preview the request is ignored and the handler gets nothing; each call
        // yields at most one frame, so callers must ask again for the next.
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    handler.obtainMessage(what, resolution.x, resolution.y, data).sendToTarget();
                }
            });
        }
    }
}
