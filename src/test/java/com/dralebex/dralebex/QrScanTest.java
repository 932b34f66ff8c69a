/*
 * Runs the scanning library's CaptureActivity without a real camera or display. openScanner fires
 * the surface callbacks by hand; scan then builds an NV21 preview frame holding a generated QR
 * code, passes it to the camera's preview callback and waits for the activity to finish with a
 * result. The tests decode plain text, refuse a picked picture that holds no code, and feed a
 * Base64 device uid back to MainActivity so the device is added. A result that is not a device
 * code gets an error toast.
 */
package com.dralebex.dralebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dralebex.dralebex.fragment.DeviceFragment;
import com.renvovio.libscan.activity.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.model.DeviceInfo;
import qrcode.QrCodeEncoder;

@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
    @Test
    public void scannerReadsACodeInTheCameraPreview() throws Exception {
        // A null intent opens the scanner with no extras.
        Intent result = scan(null, "seen by the camera");
        assertEquals("seen by the camera", result.getStringExtra("result"));
        assertTrue(result.getIntExtra("width", 0) > 0);
    }

    /**
     * What the camera would deliver when held over a QR code of text: an NV21 frame of the
     * landscape sensor (width x height), the code standing upright in the framing rectangle once
     * the frame is turned to portrait.
     */
    private static byte[] previewFrame(String text, int width, int height, Rect frame) {
        // The code is square, sized to the shorter side of the framing rectangle.
        int side = Math.min(frame.width(), frame.height());
        Bitmap code = QrCodeEncoder.createQrCode(text, side, side, 2, null);
        // NV21 holds a full-size luma plane followed by interleaved chroma at half that size, so
        // 640x480 gives 460800 bytes.
        byte[] data = new byte[width * height * 3 / 2];
        // Filling with 0xFF makes every pixel outside the code white, which gives the code the
        // quiet border a decoder needs.
        Arrays.fill(data, (byte) 0xFF);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                int uprightX = frame.left + x, uprightY = frame.top + y;
                // Portrait (uprightX, uprightY) comes from sensor column uprightY, row height - 1 - uprightX.
                data[(height - 1 - uprightX) * width + uprightY] = (byte) (code.getPixel(x, y) == Color.BLACK ? 0 : 0xFF);
            }
        }
        return data;
    }

    @Test
    public void pictureWithoutCodeIsRefused() {
        CaptureActivity capture = openScanner(null);
        capture.findViewById(R.id.albumText).performClick();
        Intent pickIntent = shadowOf(capture).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pickIntent.getAction());
        // Robolectric's MediaStore.Images.Media.getBitmap answers every uri with a blank picture.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(capture).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().setData(picked));
        // Idling runs the result handling, so the toast exists before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(capture.getString(R.string.capture_decode_failed), ShadowToast.getTextOfLatestToast());
        // The scanner stays open after a picture it could not decode.
        assertTrue(!capture.isFinishing());
    }

    @Test
    public void scannedDeviceCodeAddsTheDevice() throws Exception {
        BleConfigTest.signIn("qr");
        String uid = BleConfigTest.newUid();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        DeviceFragment devices = BleConfigTest.deviceFragment(main);
        main.findViewById(R.id.btn_scan).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
        // The device code is the uid's ASCII bytes in Base64, with no line breaks.
        Intent result = scan(started, Base64.encodeToString(uid.getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP));
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, result);

        devices.onRefresh();
        // Each pass that does not find the uid refreshes again; once the uid appears, the device's
        // name must be Cam, all within 5000 ms.
        assertTrue(BleConfigTest.idleUntil(() -> {
            for (DeviceInfo device : App.deviceList) {
                if (uid.equals(device.getUid())) return "Cam".equals(device.getName());
            }
            devices.onRefresh();
            return false;
        }, 5000));

        main.findViewById(R.id.btn_scan).performClick();
        started = shadowOf(main).getNextStartedActivity();
        // A result that is not a device code must produce the failure toast at once, with no scan
        // involved.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("result", "not a device"));
        assertEquals(main.getString(R.string.qr_code_string_fail), DeviceSteps.lastToast());
    }

    /** Opens the scanner; its surface is created by hand, since Robolectric has no display to do it. */
    private static CaptureActivity openScanner(Intent intent) {
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        SurfaceView surface = capture.findViewById(R.id.surfaceView);
        SurfaceHolder holder = surface.getHolder();
        // Each callback registered on the fake holder receives surfaceCreated, just as a display
        // would call it.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return capture;
    }

    /** The scanner held over a QR code of text: the camera hands one preview frame to its decode loop. */
    private static Intent scan(Intent intent, String text) throws InterruptedException {
        CaptureActivity capture = openScanner(intent);
        // The Camera object is read by reflection because its shadow is needed to push a frame.
        Camera camera = ReflectionHelpers.getField(capture.getCameraManager(), "camera");
        Point size = capture.getCameraManager().getResolution();
        // The frame uses the camera's resolution and the current framing rectangle, so the code
        // lands where the decoder looks.
        shadowOf(camera).invokePreviewCallback(previewFrame(text, size.x, size.y, capture.getFramingRect()));
        // Decoding ends with the activity finishing, and 3000 ms bounds the wait before the result
        // code and intent are read.
        assertTrue(BleConfigTest.idleUntil(capture::isFinishing, 3000));
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        return shadowOf(capture).getResultIntent();
    }
}
