/*
 * Drives continuous code scanning between the main thread and a dedicated decode thread. The
 * constructor starts the camera preview and asks for one frame to be delivered to the decode
 * handler. decode rotates and crops that frame, runs ZXing, and posts success or failure back to
 * this main-thread handler. Failure asks the camera for the next frame, so only one frame is
 * requested at a time; success clears running, so later messages are ignored and no further frame
 * is requested. quit stops the preview and ends the decode thread.
 */
package handler;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import camera.CameraManager;
import com.renvovio.libscan.activity.CaptureActivity;

/**
 * Runs the scan: preview frames go to a decode thread one at a time; the first code found is
 * handed to the activity, a frame without one asks for the next frame.
 */
public class CaptureHandler extends Handler {
    /** Decode modes: one-dimensional barcodes, QR codes, or both (0x300). */
    public static final int MODE_BARCODE = 0x100;
    public static final int MODE_QRCODE = 0x200;

    private static final int MSG_DECODE = 1;
    private static final int MSG_SUCCEEDED = 2;
    private static final int MSG_FAILED = 3;

    private final CaptureActivity activity;
    private final CameraManager cameraManager;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Read and written only on the main thread; once it is false, handleMessage drops every
     * message.
     */
    private boolean running;

    public CaptureHandler(CaptureActivity activity, CameraManager cameraManager, int decodeMode) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        // The hints are set once here, so decodeWithState reuses the same format list for every
        // frame.
        reader.setHints(hints(decodeMode));
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == MSG_DECODE) {
                    // obj carries the preview bytes, arg1 the width and arg2 the height of the
                    // landscape frame.
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };
        running = true;
        cameraManager.startPreview();
        cameraManager.requestPreviewFrame(decodeHandler, MSG_DECODE);
    }

    private static Map<DecodeHintType, Object> hints(int decodeMode) {
        List<BarcodeFormat> formats = new ArrayList<>();
        if ((decodeMode & MODE_BARCODE) != 0) {
            formats.add(BarcodeFormat.UPC_A);
            formats.add(BarcodeFormat.UPC_E);
            formats.add(BarcodeFormat.EAN_13);
            formats.add(BarcodeFormat.EAN_8);
            formats.add(BarcodeFormat.CODE_39);
            formats.add(BarcodeFormat.CODE_93);
            formats.add(BarcodeFormat.CODE_128);
            formats.add(BarcodeFormat.ITF);
            formats.add(BarcodeFormat.CODABAR);
        }
        if ((decodeMode & MODE_QRCODE) != 0) {
            formats.add(BarcodeFormat.QR_CODE);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        return hints;
    }

    /** On the decode thread: turns the landscape frame upright and reads the framing rectangle. */
    private void decode(byte[] data, int width, int height) {
        // Only the first width * height bytes, the luminance plane, are copied. Pixel (x, y) moves
        // to row x, column height - 1 - y, a clockwise quarter turn: in a 4 x 2 frame, (0, 0) goes
        // to index 1 and (0, 1) to index 0.
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + height - y - 1] = data[y * width + x];
            }
        }
        int uprightWidth = height;
        int uprightHeight = width;
        Rect rect = activity.getFramingRect();
        Rect frame = new Rect(0, 0, uprightWidth, uprightHeight);
        // intersect clips frame to the framing rectangle in place. With no rectangle, or no
        // overlap, the whole upright frame is read.
        if (rect == null || !frame.intersect(rect)) {
            frame.set(0, 0, uprightWidth, uprightHeight);
        }
        Result result = null;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotated, uprightWidth, uprightHeight,
                    frame.left, frame.top, frame.width(), frame.height(), false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException e) {
            // no code in this frame
        } finally {
            // Resets the reader's state after every frame, whether or not a code was found.
            reader.reset();
        }
        if (result != null) {
            // Posted to this handler, so the result reaches the activity on the main thread.
            obtainMessage(MSG_SUCCEEDED, result).sendToTarget();
        } else {
            obtainMessage(MSG_FAILED).sendToTarget();
        }
    }

    @Override
    public void handleMessage(Message message) {
        if (!running) {
            return;
        }
        if (message.what == MSG_SUCCEEDED) {
            // Cleared before the result is returned, so a message still in the queue cannot
            // deliver a second result.
            running = false;
            activity.returnResult((Result) message.obj, new Bundle());
        } else if (message.what == MSG_FAILED) {
            cameraManager.requestPreviewFrame(decodeHandler, MSG_DECODE);
        }
    }

    /** Stops the preview and the decode thread. */
    public void quit() {
        running = false;
        cameraManager.stopPreview();
        decodeThread.quit();
        try {
            // Waits at most 500 ms for the decode thread to end; if the wait is interrupted, the
            // interrupt flag is set again.
            decodeThread.join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Drops results the decode thread posted before it stopped, so none reach the activity
        // after quit.
        removeMessages(MSG_SUCCEEDED);
        removeMessages(MSG_FAILED);
    }
}
