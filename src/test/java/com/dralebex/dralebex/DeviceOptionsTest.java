/*
 * Tests of option screens reached from a device's SettingActivity, each opened for a fresh uid
 * through DeviceSteps.openSettings. Each test changes a value through the UI and waits for the
 * screen to finish. It then checks either the server's record through server.device(uid).get(...)
 * or the IVIEWSAVAPIs.Device object for that uid, read under that object's monitor. The server is
 * fetched once per class, and SettingActivity.closeClient runs after every test.
 */
package com.dralebex.dralebex;

import static com.dralebex.dralebex.DeviceSteps.lastToast;
import static com.dralebex.dralebex.DeviceSteps.newUid;
import static com.dralebex.dralebex.DeviceSteps.next;
import static com.dralebex.dralebex.DeviceSteps.openSettings;
import static com.dralebex.dralebex.DeviceSteps.text;
import static com.dralebex.dralebex.DeviceSteps.toggle;
import static com.dralebex.dralebex.DeviceSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;

import app.model.TimeZoneVo;

import com.dralebex.dralebex.fragment.CloudAudioFragment;
import com.dralebex.dralebex.view.AlarmSettingActivity;
import com.dralebex.dralebex.view.AudioSetActivity;
import com.dralebex.dralebex.view.SettingActivity;
import com.dralebex.dralebex.view.Storage2Activity;
import com.dralebex.dralebex.view.TimezoneListActivity;
import com.dralebex.dralebex.view.TimezoneSettingActivity;
import com.renvovio.api.IVIEWSAVAPIs;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import vendor.VendorServer;

/** Alarm schedule and fill light, time zone, audio options, cloud services entry. */
@RunWith(RobolectricTestRunner.class)
public class DeviceOptionsTest {
    private static VendorServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIns.server();
    }

    @After
    public void closeClient() {
        SettingActivity.closeClient();
    }

    /**
     * Clicking the row opens a dialog, taken as the latest shown. Its TimePicker is set to the
     * given hour and minute, then the dialog's confirm button is pressed.
     */
    private static void pickTime(Activity activity, int row, int hour, int minute) {
        activity.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.tpMinute);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        dialog.findViewById(R.id.btnConfirm).performClick();
    }

    @Test
    public void alarmScheduleAndForcedLightAreSaved() throws Exception {
        String uid = newUid();
        SettingActivity settings = openSettings(DeviceSteps.signIn("alarm"), uid, "Porch", 4);
        settings.findViewById(R.id.ltAlarms).performClick();
        AlarmSettingActivity alarm = next(settings, AlarmSettingActivity.class);
        // Edits start only once the light row is visible and the start time reads "00:00", so they
        // are made after the screen has shown the device's current values.
        waitFor(() -> alarm.findViewById(R.id.llLightSet).getVisibility() == View.VISIBLE
                && "00:00".equals(text(alarm, R.id.tvStartTime)));
        // A span from 22:00 to 06:30 crosses midnight, which is why tvNextDay must become visible.
        pickTime(alarm, R.id.ltStartTime, 22, 0);
        pickTime(alarm, R.id.ltEndTime, 6, 30);
        assertEquals(View.VISIBLE, alarm.findViewById(R.id.tvNextDay).getVisibility());
        alarm.findViewById(R.id.llLightSet).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.m_btnForceLight).performClick();
        assertEquals(alarm.getString(R.string.force_work_light), text(alarm, R.id.tvLightType));
        toggle(alarm.findViewById(R.id.cvSwitch));
        alarm.findViewById(R.id.tvConfirm).performClick();
        waitFor(alarm::isFinishing);
        assertEquals(alarm.getString(R.string.tip_set_success), lastToast());
        IVIEWSAVAPIs.Device device = IVIEWSAVAPIs.device(uid);
        synchronized (device) {
            // Times are stored as minutes since midnight: 22*60 = 1320 and 6*60+30 = 390.
            assertEquals(22 * 60, device.scheduleStart);
            assertEquals(6 * 60 + 30, device.scheduleEnd);
            // Forced light and the toggled switch are expected to set fillLight[0] and schedule[2]
            // to 1.
            assertEquals(1, device.fillLight[0]);
            assertEquals(1, device.schedule[2]);
        }
    }

    @Test
    public void timeZonePickedFromTheListIsSaved() throws Exception {
        String uid = newUid();
        SettingActivity settings = openSettings(DeviceSteps.signIn("zone"), uid, "Porch", 4);
        settings.findViewById(R.id.ltTimeZoneSetting).performClick();
        TimezoneSettingActivity zone = next(settings, TimezoneSettingActivity.class);
        zone.findViewById(R.id.ltTimezone).performClick();
        TimezoneListActivity list = next(zone, TimezoneListActivity.class);
        ListView zones = list.findViewById(R.id.lv_timezone);
        // A linear search where the last matching index wins. It stays -1 if Asia/Tokyo is absent,
        // which the assert catches.
        int tokyo = -1;
        for (int i = 0; i < zones.getAdapter().getCount(); i++) {
            if ("Asia/Tokyo".equals(((TimeZoneVo) zones.getAdapter().getItem(i)).getZoneId())) {
                tokyo = i;
            }
        }
        assertTrue(tokyo >= 0);
        // Passes a null view with the index as both position and id.
        zones.performItemClick(null, tokyo, tokyo);
        assertTrue(list.isFinishing());
        // Robolectric does not deliver activity results itself, so the list's result intent is
        // handed to the zone screen by hand.
        shadowOf(zone).receiveResult(new Intent(zone, TimezoneListActivity.class), Activity.RESULT_OK,
                shadowOf(list).getResultIntent());
        zone.findViewById(R.id.tvSave).performClick();
        waitFor(zone::isFinishing);
        assertEquals(zone.getString(R.string.set_timezone_success), lastToast());
        // Tokyo is UTC+9, which is stored as 9*60 = 540 minutes.
        assertEquals(9 * 60, server.device(uid).get("time_zone").getAsInt());
    }

    @Test
    public void audioOptionsAreSaved() throws Exception {
        String uid = newUid();
        SettingActivity settings = openSettings(DeviceSteps.signIn("audio"), uid, "Recorder", 15);
        settings.findViewById(R.id.ltVoice).performClick();
        AudioSetActivity audio = next(settings, AudioSetActivity.class);
        audio.findViewById(R.id.modelSettings).performClick();
        audio.findViewById(R.id.min_ten).performClick();
        audio.findViewById(R.id.ok).performClick();
        waitFor(audio::isFinishing);
        // Choosing modelSettings and the ten-minute option must store standby_mode 1 and
        // record_time 10*60 = 600.
        assertEquals(1, server.device(uid).get("standby_mode").getAsInt());
        assertEquals(10 * 60, server.device(uid).get("record_time").getAsInt());
    }

    @Test
    public void valueAddedServicesOpenCloudStorage() throws Exception {
        String uid = newUid();
        SettingActivity settings = openSettings(DeviceSteps.signIn("cloud"), uid, "Recorder", 15);
        // The entry is visible for this type-15 device.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ltValueAddedServices).getVisibility());
        settings.findViewById(R.id.ltValueAddedServices).performClick();
        Storage2Activity storage = next(settings, Storage2Activity.class);
        assertEquals(uid, storage.getIntent().getStringExtra("uid"));
        // Waits until the cloud fragment is attached under its simple class name as tag, the same
        // tag CloudPlanTest looks up.
        waitFor(() -> ((FragmentActivity) storage).getSupportFragmentManager()
                .findFragmentByTag(CloudAudioFragment.class.getSimpleName()) != null);
    }
}
