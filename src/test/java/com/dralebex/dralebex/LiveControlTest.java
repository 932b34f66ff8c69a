package com.dralebex.dralebex;

import static com.dralebex.dralebex.LiveViewTest.openLive;
import static com.dralebex.dralebex.LiveViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import com.dralebex.dralebex.view.LiveViewActivity;
import com.dralebex.dralebex.widget.DraggableControlView;
import com.renvovio.api.IVIEWSAVAPIs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class LiveControlTest {
    /**
     * Reads a device field while holding the device's monitor, the same lock the tests take when
     * they set fields; each wait below checks through it.
     */
    static <T> T read(IVIEWSAVAPIs.Device device, Supplier<T> value) {
        synchronized (device) {
            return value.get();
        }
    }

    /** Taps row position of the list in the popup the page opened last. */
    static void pickFromPopup(int position) throws InterruptedException {
        // The popup the page showed last, taken from the application's shadow.
        PopupWindow popup = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView list = popup.getContentView().findViewById(2131231384);
        list.scrollToPosition(position);
        // A measure and layout at 1080 x 1920 after scrolling bind the holder for that position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        View text = row.findViewById(R.id.tv_item_text);
        (text != null ? text : row).performClick();
    }

    @Test
    public void sirenNightVisionPatrolAndResolutionReachTheCamera() throws Exception {
        String uid = "CTLUID00000000000001";
        ActivityController<LiveViewActivity> controller = openLive("ctl1", uid, 4);
        LiveViewActivity live = controller.get();
        IVIEWSAVAPIs.Device device = IVIEWSAVAPIs.device(uid);

        live.findViewById(R.id.btn_alarm).performClick();
        // The alarm tap must put command 144 among what the camera received.
        waitFor(() -> read(device, () -> device.received.contains(144)));

        // The night-vision control shows only after the page has read the camera's state.
        waitFor(() -> live.findViewById(R.id.lt_ir).getVisibility() == View.VISIBLE);
        live.findViewById(R.id.btn_ir).performClick();
        pickFromPopup(2);
        // The third popup row, position 2, must set the camera's irMode to 2.
        waitFor(() -> read(device, () -> device.irMode) == 2);

        waitFor(() -> live.findViewById(R.id.lt_rotation).getVisibility() == View.VISIBLE);
        live.findViewById(R.id.cb_rotation).performClick();
        // One tap of the rotation box must leave the camera's rotate at 3.
        waitFor(() -> read(device, () -> device.rotate) == 3);

        live.findViewById(R.id.tv_resolution).performClick();
        pickFromPopup(1);
        // The second resolution row must set resolution[0] to 1.
        waitFor(() -> read(device, () -> device.resolution[0]) == 1);
        controller.pause().stop().destroy();
    }

    @Test
    public void unlockTellsTheResult() throws Exception {
        String uid = "CTLUID00000000000002";
        ActivityController<LiveViewActivity> controller = openLive("ctl2", uid, 2);
        LiveViewActivity live = controller.get();
        live.findViewById(R.id.btn_unlock).performClick();
        waitFor(() -> live.getString(R.string.json_UnLockSucc).equals(DeviceSteps.lastToast()));

        IVIEWSAVAPIs.Device device = IVIEWSAVAPIs.device(uid);
        synchronized (device) {
            // A result of -2 must show json_PasswordError on the next unlock.
            device.unlockResult = -2;
        }
        live.findViewById(R.id.btn_unlock).performClick();
        waitFor(() -> live.getString(R.string.json_PasswordError).equals(DeviceSteps.lastToast()));
        controller.pause().stop().destroy();
    }

    /** A press on the ring of the pan/tilt control, shown in landscape, drives the motor; letting go stops it. */
    @Test
    public void panTiltDrivesTheCameraMotorInLandscape() throws Exception {
        String uid = "CTLUID00000000000003";
        IVIEWSAVAPIs.Device device = IVIEWSAVAPIs.device(uid);
        synchronized (device) {
            device.functions = 8; // the motor bit of iviews_func
        }
        ActivityController<LiveViewActivity> controller = openLive("ctl3", uid, 1);
        LiveViewActivity live = controller.get();
        DraggableControlView dcv = live.findViewById(R.id.dcv_lp);
        // In portrait the pan/tilt control stays hidden.
        assertEquals(View.GONE, dcv.getVisibility());

        // Switching the qualifiers to landscape and handing the new configuration to the page
        // makes it show the control.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertEquals(View.VISIBLE, dcv.getVisibility());
        // Measured at 400 x 400, the size the touch points below are worked from.
        dcv.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        int size = dcv.getViewCurrentWidth();
        long now = SystemClock.uptimeMillis();
        // on the ring, right of the centre circle (a little above its axis)
        dcv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, size * 0.85f, size * 0.45f, 0));
        // While the press is held the camera's motor must read 8; letting go must bring it back to
        // 0.
        waitFor(() -> read(device, () -> device.motor) == 8);
        dcv.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, size * 0.85f, size * 0.45f, 0));
        waitFor(() -> read(device, () -> device.motor) == 0);
        // then exactly on the ring's horizontal axis
        dcv.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_DOWN, size * 0.85f, size * 0.5f, 0));
        waitFor(() -> read(device, () -> device.motor) == 8);
        dcv.dispatchTouchEvent(MotionEvent.obtain(now, now + 1100, MotionEvent.ACTION_UP, size * 0.85f, size * 0.5f, 0));
        waitFor(() -> read(device, () -> device.motor) == 0);
        controller.pause().stop().destroy();
    }

    /** A type-7 hub lists its lullabies (218 -> 219); the track picked plays on the camera (220). */
    @Test
    public void lullabyPickedFromTheListPlaysOnTheCamera() throws Exception {
        String uid = "CTLUID00000000000004";
        IVIEWSAVAPIs.Device device = IVIEWSAVAPIs.device(uid);
        synchronized (device) {
            device.children.put(1, "Nursery");
            device.music.put(5, "Brahms");
        }
        ActivityController<LiveViewActivity> controller = openLive("ctl4", uid, 7);
        LiveViewActivity live = controller.get();
        // The music control shows once the page has the hub's state.
        waitFor(() -> live.findViewById(R.id.lt_music).getVisibility() == View.VISIBLE);
        live.findViewById(R.id.btn_music).performClick();
        pickFromPopup(1); // row 0 is "off"
        waitFor(() -> read(device, () -> device.track) == 5);
        // The info text then shows the track number, "5".
        assertEquals("5", ((TextView) live.findViewById(R.id.tv_music_info)).getText().toString());

        live.findViewById(R.id.tv_music_info).performClick();
        // Row 0 stops the music: track goes back to 0 and the music button is shown again.
        pickFromPopup(0);
        waitFor(() -> read(device, () -> device.track) == 0);
        assertEquals(View.VISIBLE, live.findViewById(R.id.btn_music).getVisibility());
        controller.pause().stop().destroy();
    }

    /**
     * With a secure lock screen, the unlock item first asks for the phone's credential and
     * sends nothing; a cancelled check sends nothing and can be started again; a confirmed one unlocks.
     */
    @Test
    public void unlockWaitsForTheLockScreenCredential() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        // A secure lock screen makes the unlock wait for the phone's credential check.
        shadowOf(keyguard).setIsDeviceSecure(true);
        String uid = "CTLUID00000000000005";
        ActivityController<LiveViewActivity> controller = openLive("ctl5", uid, 2);
        LiveViewActivity live = controller.get();
        IVIEWSAVAPIs.Device device = IVIEWSAVAPIs.device(uid);

        Intent check = tapUnlockItem(controller);
        // Nothing is sent while the credential screen is up.
        assertFalse(read(device, () -> device.received.contains(100)));
        // A cancelled result, with resume and a looper run, must still send nothing.
        shadowOf(live).receiveResult(check, Activity.RESULT_CANCELED, null);
        controller.resume();
        ShadowLooper.idleMainLooper();
        assertFalse(read(device, () -> device.received.contains(100)));

        check = tapUnlockItem(controller);
        // A confirmed result lets the unlock go out, which ends in json_UnLockSucc.
        shadowOf(live).receiveResult(check, Activity.RESULT_OK, null);
        controller.resume();
        waitFor(() -> live.getString(R.string.json_UnLockSucc).equals(DeviceSteps.lastToast()));
        controller.pause().stop().destroy();
    }

    /** Taps the unlock item of the control grid; returns the credential check it opened (the page paused behind it). */
    static Intent tapUnlockItem(ActivityController<LiveViewActivity> controller) {
        LiveViewActivity live = controller.get();
        RecyclerView grid = live.findViewById(R.id.rv_bottom);
        View unlock = null;
        // Scans every item and keeps the unlock button of the last one labelled menu_unlock.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            grid.scrollToPosition(i);
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1080, 1920);
            View row = grid.findViewHolderForAdapterPosition(i).itemView;
            if (live.getString(R.string.menu_unlock).equals(((TextView) row.findViewById(R.id.labelView)).getText().toString())) {
                unlock = row.findViewById(R.id.btn_control);
            }
        }
        // The grid must hold an unlock item, or unlock is still null here.
        unlock.performClick();
        // The tap must start an activity for result, and it must be the confirm-credential action.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(live).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, started.intent.getAction());
        // Pausing stands for the credential screen covering the page, so the caller's resume
        // matches it.
        controller.pause();
        return started.intent;
    }
}
