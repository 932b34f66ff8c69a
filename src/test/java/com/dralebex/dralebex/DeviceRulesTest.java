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
import com.dralebex.dralebex.view.SettingActivity;
import com.renvovio.api.IVIEWSAVAPIs;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vendor.VendorServer;

/** The rules the device jobs rest on: rows by device type, an unreachable device, a revoked session. */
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
        IVIEWSAVAPIs.device(uid).setOnline(false);
        try {
            settings.findViewById(R.id.ltRecordSetting).performClick();
            waitFor(() -> settings.getString(R.string.notify_device_connect_fail).equals(lastToast()));
            assertNull(shadowOf(settings).getNextStartedActivity());
        } finally {
            IVIEWSAVAPIs.device(uid).setOnline(true);
        }
    }

    @Test
    public void revokedSessionOnDevicesTabGoesBackToLogin() throws Exception {
        DeviceSteps.signIn("revoked");
        server.revoke(LoginActivity.getLoginToken());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(main::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(main.getString(R.string.login_expired), lastToast());
    }
}
