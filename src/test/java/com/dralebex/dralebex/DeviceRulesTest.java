/*
 * Tests of edge cases around device settings screens, each on a fresh uid opened through
 * DeviceSteps.openSettings. They cover which rows a type-15 device shows, a device that goes
 * offline, a login token revoked on the server, a device whose card status is 0, and a time zone
 * set to automatic. Device state is changed on the IVIEWSAVAPIs.Device object, or the token is
 * revoked, before the step under test. Each test then checks the toast and whether any activity
 * was started.
 */
package com.dralebex.dralebex;

import static com.dralebex.dralebex.DeviceSteps.lastToast;
import static com.dralebex.dralebex.DeviceSteps.newUid;
import static com.dralebex.dralebex.DeviceSteps.openSettings;
import static com.dralebex.dralebex.DeviceSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.dralebex.dralebex.view.LoginActivity;
import com.dralebex.dralebex.view.SDCardManageActivity;
import com.dralebex.dralebex.view.SettingActivity;
import com.dralebex.dralebex.view.TimezoneSettingActivity;
import com.renvovio.api.IVIEWSAVAPIs;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import vendor.VendorServer;

/** The rules the device jobs rest on: rows by type, unreachable device, revoked session, no card, automatic zone. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {
    private static VendorServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIns.server();
    }

    @After
    public void closeClient() {
        SettingActivity.closeClient();
    }

    @Test
    public void audioDeviceSettingsShowOnlyItsRows() throws Exception {
        SettingActivity settings = openSettings(DeviceSteps.signIn("rows"), newUid(), "Recorder", 15);
        // Visibility is checked only after the device info reply has been broadcast, so it
        // reflects the loaded device.
        waitFor(() -> DeviceSteps.reply("com.dralebex.dralebex.api.ACTION_GET_DEVICE_INFO_RESPONSE") != null);
        for (int hidden : new int[]{R.id.ltTimeZoneSetting, R.id.ltAlarms, R.id.ltRecordSetting, R.id.ltOfflineNotification}) {
            assertEquals(View.GONE, settings.findViewById(hidden).getVisibility());
        }
        for (int shown : new int[]{R.id.ltVoice, R.id.ltSdManagement, R.id.ltValueAddedServices}) {
            assertEquals(View.VISIBLE, settings.findViewById(shown).getVisibility());
        }
    }

    @Test
    public void offlineDeviceOpensNoSettingScreen() throws Exception {
        String uid = newUid();
        SettingActivity settings = openSettings(DeviceSteps.signIn("offline"), uid, "Porch", 4);
        // The device is switched offline after the settings screen is open. The finally block puts
        // it back online even if an assertion fails.
        IVIEWSAVAPIs.device(uid).setOnline(false);
        try {
            settings.findViewById(R.id.ltRecordSetting).performClick();
            waitFor(() -> settings.getString(R.string.notify_device_connect_fail).equals(lastToast()));
            // A failed connection must show notify_device_connect_fail and start no activity.
            assertNull(shadowOf(settings).getNextStartedActivity());
        } finally {
            IVIEWSAVAPIs.device(uid).setOnline(true);
        }
    }

    @Test
    public void revokedSessionOnDevicesTabGoesBackToLogin() throws Exception {
        DeviceSteps.signIn("revoked");
        // The token is revoked before MainActivity is built, so its first request is refused. The
        // activity must finish, start LoginActivity and show login_expired.
        server.revoke(LoginActivity.getLoginToken());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(main::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(main.getString(R.string.login_expired), lastToast());
    }

    @Test
    public void missingCardIsUnavailableAndItsFormatFails() throws Exception {
        String uid = newUid();
        // Status 0 is set before the screen opens, under the device object's monitor, so the
        // screen reads it. The status text must read unavailable and formatting must fail.
        synchronized (IVIEWSAVAPIs.device(uid)) {
            IVIEWSAVAPIs.device(uid).sdStatus = 0;
        }
        SettingActivity settings = openSettings(DeviceSteps.signIn("nocard"), uid, "Porch", 4);
        settings.findViewById(R.id.ltSdManagement).performClick();
        SDCardManageActivity sd = DeviceSteps.next(settings, SDCardManageActivity.class);
        waitFor(() -> sd.getString(R.string.sd_card_unavailable).equals(DeviceSteps.text(sd, R.id.tv_status)));
        sd.findViewById(R.id.tv_format).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ok).performClick();
        waitFor(() -> sd.getString(R.string.sd_card_format_fail).equals(lastToast()));
    }

    @Test
    public void automaticTimeZoneCannotBePickedByHand() throws Exception {
        SettingActivity settings = openSettings(DeviceSteps.signIn("auto"), newUid(), "Porch", 4);
        settings.findViewById(R.id.ltTimeZoneSetting).performClick();
        TimezoneSettingActivity zone = DeviceSteps.next(settings, TimezoneSettingActivity.class);
        // With automatic time zone switched on, tapping the zone row must start nothing.
        DeviceSteps.toggle(zone.findViewById(R.id.svAuto));
        zone.findViewById(R.id.ltTimezone).performClick();
        assertNull(shadowOf(zone).getNextStartedActivity());
    }
}
