/*
 * Checks SD-card playback in LiveViewActivity using recordings placed directly into the device
 * record from IVIEWSAVAPIs.device: two from today and one from the day before. The live view opens
 * for a single-entry App.deviceList, and a playback tap must show the found-count toast and set
 * the ruler 2000 micros before the first recording. Stepping back one day repeats the check with
 * one recording, and ticking play must move the ruler inside that recording.
 */
package com.dralebex.dralebex;

import static com.dralebex.dralebex.DeviceSteps.lastToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.dralebex.dralebex.view.LiveViewActivity;
import com.dralebex.dralebex.widget.PlaybackView;
import com.renvovio.api.IVIEWSAVAPIs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

import app.media.AppUtils;
import app.model.DeviceInfo;
import vendor.VendorServer;

/** The camera's SD-card recordings of today on the playback ruler, and playing one. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIns.server();
    }

    @Test
    public void todaysRecordingsShowOnTheRulerAndPlay() throws Exception {
        long me = SdCardAudioTest.signIn("playback");
        String uid = SdCardAudioTest.uid();
        server.addDevice(me, uid, "Porch", 1);
        // Times are in microseconds: 600_000_000 places the first recording 10 minutes after
        // midnight, and each recording lasts 60_000_000, which is one minute.
        long first = AppUtils.dayStart(new Date()) + 600_000_000L;
        // 3_600_000_000 micros puts yesterday's recording one hour into that day.
        long yesterday = AppUtils.dayStart(AppUtils.previousDay(new Date())) + 3_600_000_000L;
        IVIEWSAVAPIs.Device device = IVIEWSAVAPIs.device(uid);
        // Fills the list while holding the device's monitor, so any code that synchronizes on the
        // same object sees the list only in its finished state.
        synchronized (device) {
            device.recordings.add(new IVIEWSAVAPIs.Recording(first, first + 60_000_000L, (byte) 1));
            device.recordings.add(new IVIEWSAVAPIs.Recording(first + 120_000_000L, first + 180_000_000L, (byte) 1));
            device.recordings.add(new IVIEWSAVAPIs.Recording(yesterday, yesterday + 60_000_000L, (byte) 1));
        }
        // The live view is given position 0, so the list is reset to hold only this camera.
        App.deviceList.clear();
        App.deviceList.add(new DeviceInfo(1, uid, "Porch", 1, "", "1", 0, ""));
        Intent intent = new Intent(App.getInstance(), LiveViewActivity.class)
                .putExtra("entrance", LiveViewActivity.ENTRANCE_NORMAL).putExtra("position", 0).putExtra("orientation", 0);
        ActivityController<LiveViewActivity> controller = Robolectric.buildActivity(LiveViewActivity.class, intent).setup();
        LiveViewActivity live = controller.get();
        SdCardAudioTest.waitUntil(() -> live.findViewById(R.id.btn_playback).isClickable());

        assertEquals(View.VISIBLE, live.findViewById(R.id.btn_playback).getVisibility());
        live.findViewById(R.id.btn_playback).performClick();
        // The toast's format takes the day's recording count: 2 for today, because yesterday's
        // recording falls outside the day.
        String found = String.format(live.getString(2131755416), 2);
        SdCardAudioTest.waitUntil(() -> found.equals(lastToast()));
        PlaybackView ruler = live.findViewById(R.id.pbv_rule);
        assertEquals(first - 2000, ruler.getValueInMicros());

        // the day before: its one recording, played from the ruler
        live.findViewById(R.id.btn_left_day).performClick();
        String foundYesterday = String.format(live.getString(2131755416), 1);
        SdCardAudioTest.waitUntil(() -> foundYesterday.equals(lastToast()));
        assertEquals(yesterday - 2000, ruler.getValueInMicros());
        ((CheckBox) live.findViewById(R.id.cb_play)).setChecked(true);
        // Playing must move the ruler past the start, and the next assert keeps it before the
        // recording's end one minute later.
        SdCardAudioTest.waitUntil(() -> ruler.getValueInMicros() > yesterday);
        assertTrue(ruler.getValueInMicros() < yesterday + 60_000_000L);
        // Stepping the controller down to destroyed lets the activity tear down playback before
        // the test ends.
        controller.pause().stop().destroy();
    }
}
