package com.dralebex.dralebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.dralebex.dralebex.fragment.DeviceFragment;
import com.renvovio.libscan.activity.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import app.api.ServerConfig;
import app.model.DeviceInfo;
import qrcode.QrCodeEncoder;

@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
    @Before
    public void setUp() throws Exception {
        StandIns.server();
        ServerConfig.initServer(RuntimeEnvironment.getApplication());
    }

    @Test
    public void scannerDecodesAPickedPicture() {
        Intent result = scan(null, "hello scanner");
        assertEquals("hello scanner", result.getStringExtra("result"));
        assertTrue(result.getIntExtra("width", 0) > 0);
    }

    @Test
    public void pictureWithoutCodeIsRefused() {
        CaptureActivity capture = openScanner(null);
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xFFFFFFFF);
        pick(capture, blank);
        assertEquals(capture.getString(R.string.capture_decode_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(!capture.isFinishing());
    }

    @Test
    public void scannedDeviceCodeAddsTheDevice() throws Exception {
        BleConfigTest.signIn("qr");
        String uid = BleConfigTest.newUid();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        DeviceFragment devices = BleConfigTest.deviceFragment(main);
        // Nothing in the app starts the scanner for DeviceFragment's REQUEST_CODE_SCAN (1); the test does.
        devices.startActivityForResult(new Intent(main, CaptureActivity.class), 1);
        Intent started = shadowOf(main).getNextStartedActivity();
        Intent result = scan(started, Base64.encodeToString(uid.getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP));
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, result);

        devices.onRefresh();
        assertTrue(BleConfigTest.idleUntil(() -> {
            for (DeviceInfo device : App.deviceList) {
                if (uid.equals(device.getUid())) return "Cam".equals(device.getName());
            }
            devices.onRefresh();
            return false;
        }, 5000));

        devices.startActivityForResult(new Intent(main, CaptureActivity.class), 1);
        started = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("result", "not a device"));
        assertEquals(main.getString(R.string.qr_code_string_fail), appToast());
    }

    /** The text of App.showToast's latest toast (a custom view, which ShadowToast does not read). */
    static String appToast() {
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        return message.getText().toString();
    }

    /** Opens the scanner; its surface is created by hand, since Robolectric has no display to do it. */
    private static CaptureActivity openScanner(Intent intent) {
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        SurfaceView surface = capture.findViewById(R.id.surfaceView);
        SurfaceHolder holder = surface.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return capture;
    }

    /** The user taps "album" and picks picture; the gallery hands back its uri. */
    private static void pick(CaptureActivity capture, Bitmap picture) {
        capture.findViewById(R.id.albumText).performClick();
        Intent pickIntent = shadowOf(capture).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pickIntent.getAction());
        Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(capture.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(capture).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
    }

    private static Intent scan(Intent intent, String text) {
        CaptureActivity capture = openScanner(intent);
        pick(capture, QrCodeEncoder.createQrCode(text, 300, 300, 2, null));
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        return shadowOf(capture).getResultIntent();
    }
}
