/*
 * Tests of a device's SettingActivity and the screens it opens, each on a fresh uid for a freshly
 * signed-in user. Tests that need a particular device state first set fields on the
 * IVIEWSAVAPIs.Device for the uid, under that object's monitor. They then drive the UI and wait
 * for the screen to finish or for a toast or text to appear. Saved values are checked on the
 * server record or on the same Device object.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dralebex.dralebex.view.ModifyNameActivity;
import com.dralebex.dralebex.view.RecordSettingActivity;
import com.dralebex.dralebex.view.SDCardManageActivity;
import com.dralebex.dralebex.view.SettingActivity;
import com.dralebex.dralebex.view.UpdateActivity;
import com.dralebex.dralebex.widget.CustomSwitchView;
import com.renvovio.api.IVIEWSAVAPIs;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import vendor.VendorServer;

/** A device's settings home and the screens it opens, against the server and device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
    private static VendorServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIns.server();
    }

    @After
    public void closeClient() {
        // Runs after every test, including failed ones, as JUnit does for @After methods.
        SettingActivity.closeClient();
    }

    private static IVIEWSAVAPIs.Device device(String uid) {
        return IVIEWSAVAPIs.device(uid);
    }

    @Test
    public void settingsShowTheDeviceAndTurnItsNotificationsOff() throws Exception {
        String uid = newUid();
        SettingActivity settings = openSettings(DeviceSteps.signIn("set"), uid, "Porch", 4);
        assertEquals("Porch", text(settings, R.id.tvName));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ltSdManagement).getVisibility());
        // Turning notifications off must set push to 0 on the server.
        toggle(settings.findViewById(R.id.svNotification));
        waitFor(() -> server.device(uid).get("push").getAsInt() == 0);
        // The second toggle waits for the device info reply, so it acts on the loaded state.
        waitFor(() -> DeviceSteps.reply("com.dralebex.dralebex.api.ACTION_GET_DEVICE_INFO_RESPONSE") != null);
        toggle(settings.findViewById(R.id.svOfflineNotification));
        waitFor(() -> server.device(uid).get("ispush").getAsInt() == 0);
    }

    @Test
    public void renameSavesTheNameAndShowsIt() throws Exception {
        String uid = newUid();
        SettingActivity settings = openSettings(DeviceSteps.signIn("rename"), uid, "Porch", 4);
        settings.findViewById(R.id.ltDeviceName).performClick();
        ModifyNameActivity modify = next(settings, ModifyNameActivity.class);
        ((EditText) modify.findViewById(R.id.et_name)).setText("Garden");
        modify.findViewById(R.id.tv_confirm).performClick();
        waitFor(modify::isFinishing);
        assertEquals("Garden", server.device(uid).get("name").getAsString());
        // Robolectric does not deliver results itself, so the rename screen's result is handed to
        // the settings screen by hand before its name is checked.
        shadowOf(settings).receiveResult(new Intent(settings, ModifyNameActivity.class), Activity.RESULT_OK,
                shadowOf(modify).getResultIntent());
        assertEquals("Garden", text(settings, R.id.tvName));
    }

    @Test
    public void emptyNameIsRefusedAndLongNameCut() throws Exception {
        String uid = newUid();
        SettingActivity settings = openSettings(DeviceSteps.signIn("noname"), uid, "Porch", 4);
        settings.findViewById(R.id.ltDeviceName).performClick();
        ModifyNameActivity modify = next(settings, ModifyNameActivity.class);
        EditText name = modify.findViewById(R.id.et_name);
        name.setText("");
        // Appending 36 characters leaves the first 32 (26 letters plus "012345") and shows
        // user_name_length_error.
        name.append("abcdefghijklmnopqrstuvwxyz0123456789");
        assertEquals("abcdefghijklmnopqrstuvwxyz012345", name.getText().toString());
        assertEquals(modify.getString(R.string.user_name_length_error), lastToast());
        name.setText("");
        // Confirming an empty name shows device_name_is_not_null. The screen stays open and the
        // server keeps "Porch".
        modify.findViewById(R.id.tv_confirm).performClick();
        assertEquals(modify.getString(R.string.device_name_is_not_null), lastToast());
        assertTrue(!modify.isFinishing());
        assertEquals("Porch", server.device(uid).get("name").getAsString());
    }

    @Test
    public void deleteRemovesTheDevice() throws Exception {
        String uid = newUid();
        SettingActivity settings = openSettings(DeviceSteps.signIn("delete"), uid, "Porch", 4);
        settings.findViewById(R.id.ltDelete).performClick();
        // Confirms the delete dialog. server.device then returns null for the uid.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnOk).performClick();
        waitFor(settings::isFinishing);
        assertNull(server.device(uid));
        assertEquals(settings.getString(R.string.tips_delete_success), lastToast());
    }

    /** Opens the record settings of a new type-4 device from its settings page, once they are read. */
    private static RecordSettingActivity openRecordSetting(String user, String uid) throws Exception {
        // Returns only after the latest alert dialog is no longer showing, so the screen has
        // finished reading the device's record settings.
        SettingActivity settings = openSettings(DeviceSteps.signIn(user), uid, "Porch", 4);
        settings.findViewById(R.id.ltRecordSetting).performClick();
        RecordSettingActivity record = next(settings, RecordSettingActivity.class);
        waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return record;
    }

    @Test
    public void recordModeSingleCloudRecordIsSaved() throws Exception {
        String uid = newUid();
        RecordSettingActivity record = openRecordSetting("record", uid);
        // The single cloud record switch plus the 60 s option must give recordMode 3 and
        // recordDuration 60.
        toggle(record.findViewById(R.id.single_cloud_record_switch));
        record.findViewById(R.id.rb_cloud_record_duration_60s).performClick();
        record.findViewById(R.id.tv_save).performClick();
        waitFor(record::isFinishing);
        assertEquals(record.getString(R.string.set_success), lastToast());
        synchronized (device(uid)) {
            assertEquals(3, device(uid).recordMode);
            assertEquals(60, device(uid).recordDuration);
        }
    }

    @Test
    public void recordModeReadFromTheCameraIsShown() throws Exception {
        String uid = newUid();
        synchronized (device(uid)) {
            // Preset before the screen opens, so recordMode 2 read from the device must check the
            // alarm box.
            device(uid).recordMode = 2;
        }
        RecordSettingActivity record = openRecordSetting("shown", uid);
        assertTrue(((CheckBox) record.findViewById(R.id.cb_record_status_alarm)).isChecked());
    }

    @Test
    public void recordTriggerAlarmIsSaved() throws Exception {
        String uid = newUid();
        RecordSettingActivity record = openRecordSetting("trigger", uid);
        // Checking the alarm box and saving must store recordMode 2.
        record.findViewById(R.id.cb_record_status_alarm).performClick();
        record.findViewById(R.id.tv_save).performClick();
        waitFor(record::isFinishing);
        assertEquals(record.getString(R.string.set_success), lastToast());
        synchronized (device(uid)) {
            assertEquals(2, device(uid).recordMode);
        }
    }

    @Test
    public void firmwareUpdateRunsToTheEnd() throws Exception {
        String uid = newUid();
        synchronized (device(uid)) {
            // A newer version is offered before the screen opens. The current version V1.0.0 must
            // be shown first and V1.1.0 once the update succeeds.
            device(uid).latestFirmware = "V1.1.0";
        }
        SettingActivity settings = openSettings(DeviceSteps.signIn("update"), uid, "Porch", 4);
        settings.findViewById(R.id.ltUpdate).performClick();
        UpdateActivity update = next(settings, UpdateActivity.class);
        waitFor(() -> "V1.1.0".equals(text(update, R.id.upgrade_dyNewPossibleVersion)));
        assertEquals("V1.0.0", text(update, R.id.upgrade_dyCurrentVersion));
        update.findViewById(R.id.upgrade_btnConfirm).performClick();
        waitFor(() -> update.getString(R.string.d_update_success).equals(text(update, R.id.upgrade_tvTip)));
        assertEquals("V1.1.0", text(update, R.id.upgrade_dyCurrentVersion));
        synchronized (device(uid)) {
            assertEquals("V1.1.0", device(uid).firmware);
        }
    }

    @Test
    public void sdCardShowsItsSpaceAndFormats() throws Exception {
        String uid = newUid();
        synchronized (device(uid)) {
            // With 1000 remaining and status 2 the screen must report not enough storage. After
            // formatting, remaining equals total and the status reads enough storage.
            device(uid).sdRemaining = 1000;
            device(uid).sdStatus = 2;
        }
        SettingActivity settings = openSettings(DeviceSteps.signIn("sd"), uid, "Porch", 4);
        settings.findViewById(R.id.ltSdManagement).performClick();
        SDCardManageActivity sd = next(settings, SDCardManageActivity.class);
        waitFor(() -> sd.getString(R.string.sd_card_not_enough_storage).equals(text(sd, R.id.tv_status)));
        sd.findViewById(R.id.tv_format).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ok).performClick();
        waitFor(() -> sd.getString(R.string.sd_card_format_success).equals(lastToast()));
        waitFor(() -> sd.getString(R.string.sd_card_enough_storage).equals(text(sd, R.id.tv_status)));
        synchronized (device(uid)) {
            assertEquals(device(uid).sdTotal, device(uid).sdRemaining);
        }
    }
}
