/*
 * Checks a device another user shares with me, through my main list. sam owns the device,
 * befriends rae and shares with her; rae's device row then opens ShareDeviceSettingActivity. The
 * test turns the alarm push off, renames the device in RenameShareDeviceActivity with emoji
 * stripped, and leaves the share. After each step it checks the server state through HTTP calls
 * with the users' tokens. The static helpers come from FriendsTest, ShareToFriendTest and
 * MyShareTest.
 */
package com.dralebex.dralebex;

import static com.dralebex.dralebex.DeviceSteps.lastToast;
import static com.dralebex.dralebex.FriendsTest.call;
import static com.dralebex.dralebex.FriendsTest.until;
import static com.dralebex.dralebex.ShareToFriendTest.befriend;
import static com.dralebex.dralebex.ShareToFriendTest.devices;
import static com.dralebex.dralebex.ShareToFriendTest.returnResult;
import static com.dralebex.dralebex.ShareToFriendTest.startedForResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralebex.dralebex.view.RenameShareDeviceActivity;
import com.dralebex.dralebex.view.ShareDeviceSettingActivity;
import com.dralebex.dralebex.widget.CustomSwitchView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A device shared with me: my name for it, its alarm push, leaving the share. */
@RunWith(RobolectricTestRunner.class)
public class ShareDeviceSettingTest {
    /** A tap on the switch, at its layout size: it slides in its own drawing, which tells the listener at the end. */
    static void toggle(CustomSwitchView view) {
        // The switch's layout params must hold fixed pixel sizes, because they are used directly
        // as EXACTLY measure specs and bitmap sizes.
        int width = view.getLayoutParams().width, height = view.getLayoutParams().height;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Canvas canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        // Pending work is run and the switch drawn once before the touch, so it has a drawn state
        // to slide from.
        ShadowLooper.idleMainLooper();
        view.draw(canvas);
        // Down and up at the centre with the same time count as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width / 2f, height / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, width / 2f, height / 2f, 0));
        ShadowLooper.idleMainLooper();
        view.draw(canvas);
    }

    /** The share as the server holds it for me (the shared part of my device list). */
    static JsonArray myShares(String token) throws Exception {
        // Reads the shareList array of my full device list.
        return call(token, "GET", "v1/api/user/all/device/list", null).getAsJsonObject().getAsJsonArray("shareList");
    }

    @Test
    public void renamePushAndLeave() throws Exception {
        FriendsTest.User me = FriendsTest.me("rae");
        FriendsTest.User sam = new FriendsTest.User("sam");
        befriend(sam, me);
        String uid = ShareToFriendTest.uid();
        StandIns.server().addDevice(sam.id, uid, "Door", 4);
        MyShareTest.share(sam, uid, "rae", me);

        // One row is expected: the device sam shared.
        RecyclerView list = devices(1);
        MyShareTest.row(list, 0).findViewById(R.id.ll_left).performClick();
        Intent next = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(ShareDeviceSettingActivity.class.getName(), next.getComponent().getClassName());
        ShareDeviceSettingActivity setting = Robolectric.buildActivity(ShareDeviceSettingActivity.class, next).setup().get();
        assertEquals("Door", ((TextView) setting.findViewById(R.id.text_name)).getText().toString());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.layout_delete).getVisibility());

        // alarm push off
        CustomSwitchView push = setting.findViewById(R.id.switch_view_push);
        toggle(push);
        // Status 0 in my share entry is what the switch tap is expected to send.
        until(() -> myShares(me.token).get(0).getAsJsonObject().get("status").getAsInt() == 0);

        // my name for it: emoji are taken out as typed, then the name is saved
        setting.findViewById(R.id.layout_name).performClick();
        RenameShareDeviceActivity rename = startedForResult(setting, RenameShareDeviceActivity.class);
        EditText name = rename.findViewById(R.id.et_device_name);
        // The appended surrogate pair is an emoji; the screen must toast name_error and drop it,
        // leaving "Front door".
        name.setText("Front door\uD83D\uDE00");
        assertEquals(rename.getString(R.string.name_error), lastToast());
        assertEquals("Front door", name.getText().toString());
        rename.findViewById(R.id.tv_save).performClick();
        until(rename::isFinishing);
        // The rename screen's result is passed back to the settings screen, which must then show
        // the new name, and the server's remarkname must match.
        returnResult(setting, rename);
        assertEquals("Front door", ((TextView) setting.findViewById(R.id.text_name)).getText().toString());
        assertEquals("Front door", myShares(me.token).get(0).getAsJsonObject().get("remarkname").getAsString());

        // leave the share, after the confirm dialog
        setting.findViewById(R.id.layout_quit_share).performClick();
        // The quit tap only opens a dialog; the share is left after its OK button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        until(setting::isFinishing);
        assertEquals(setting.getString(R.string.quit_share_success), lastToast());
        assertEquals(0, myShares(me.token).size());
        // Besides my list being empty, sam's group listing must no longer contain my name.
        assertFalse(call(sam.token, "GET", "v1/api/device/share/group?group=rae", null).toString().contains(me.name));
    }
}
