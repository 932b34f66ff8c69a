/*
 * Shares an owned device with friends, and supplies helpers used by other share tests. Users are
 * befriended through two server calls; the main screen's device row opens
 * ShareToFriendSettingActivity. The permission and time screens are found in Robolectric's
 * start-for-result queue, built from those intents, and their results are handed back by hand. The
 * first test saves one friend with the intercom removed and an 08:00 to 20:00 window. The second
 * checks an overnight window and that an eleventh share is refused. The final state is read back
 * from the server with the friend's token.
 */
package com.dralebex.dralebex;

import static com.dralebex.dralebex.DeviceSteps.lastToast;
import static com.dralebex.dralebex.FriendsTest.call;
import static com.dralebex.dralebex.FriendsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.dralebex.dralebex.view.SharePermissionsActivity;
import com.dralebex.dralebex.view.ShareTimeActivity;
import com.dralebex.dralebex.view.ShareToFriendSettingActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

/** Share my device with a friend, with permissions and a daily time window. */
@RunWith(RobolectricTestRunner.class)
public class ShareToFriendTest {
    /** A device uid as the devices print it: 20 letters and digits. */
    static String uid() {
        // A random UUID has 32 hex digits once its dashes are removed. With "S" in front that
        // makes 33 characters, cut to 20 and upper-cased, for example "S" followed by the first 19
        // hex digits.
        return ("S" + UUID.randomUUID().toString().replace("-", "")).substring(0, 20).toUpperCase();
    }

    /** Makes two users friends: a request by one, accepted by the other (their phones). */
    static void befriend(FriendsTest.User a, FriendsTest.User b) throws Exception {
        // The order matters: a sends the friend request first, and b's call then accepts it.
        call(a.token, "POST", "v1/api/add/share/friend", "{\"suid\":" + b.id + "}");
        call(b.token, "POST", "v1/api/device/app/share", "{\"suid\":" + a.id + "}");
    }

    /** The device list of the main screen, loaded from the server. */
    static RecyclerView devices(int rows) throws Exception {
        // A new MainActivity is built on each call. The wait needs the exact row count, and the
        // fixed measure and layout create view holders for findViewHolderForAdapterPosition.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.rv_device);
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The activity of that type started for a result (Robolectric keeps one queue of all starts), built from its intent. */
    static <T extends Activity> T startedForResult(Activity from, Class<T> type) throws Exception {
        // A one-element array lets the lambda hand out the found intent. Each poll drains the
        // queue up to the first match, and any non-matching entries drained before it are lost.
        Intent[] intent = new Intent[1];
        until(() -> {
            for (ShadowActivity.IntentForResult next; (next = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
                if (type.getName().equals(next.intent.getComponent().getClassName())) {
                    intent[0] = next.intent;
                    return true;
                }
            }
            return false;
        });
        return Robolectric.buildActivity(type, intent[0]).setup().get();
    }

    /** Hands the finished activity's result back to `to`, as the system does. */
    static void returnResult(Activity to, Activity finished) {
        // Fails unless the screen has finished. The result code and data it set are then delivered
        // to the caller, along with the finished activity's intent.
        assertTrue(finished.isFinishing());
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /**
     * Clicks the time field to open its dialog, sets the picker to the given hour and minute 0,
     * and confirms.
     */
    private static void setTime(ShareTimeActivity screen, int field, int hour) {
        screen.findViewById(field).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.time_picker);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(0);
        dialog.findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void shareWithPermissionsAndTimes() throws Exception {
        FriendsTest.User me = FriendsTest.me("lea");
        FriendsTest.User max = new FriendsTest.User("max");
        befriend(max, me);
        String uid = uid();
        StandIns.server().addDevice(me.id, uid, "Porch", 4);

        RecyclerView list = devices(1);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_share).performClick();
        Intent next = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(ShareToFriendSettingActivity.class.getName(), next.getComponent().getClassName());
        ShareToFriendSettingActivity setting = Robolectric.buildActivity(ShareToFriendSettingActivity.class, next).setup().get();
        ListView friends = setting.findViewById(R.id.lv_friends);
        until(() -> friends.getAdapter().getCount() == 1);

        // Saving with no friend selected must only toast and must not finish.
        setting.findViewById(R.id.tv_save).performClick();
        assertEquals(setting.getString(R.string.please_select_at_least_one_friend), lastToast());
        // getView builds a fresh row for the first friend; its click selects that friend.
        View row = friends.getAdapter().getView(0, null, friends);
        assertEquals(max.name, ((TextView) row.findViewById(R.id.tv_friend_name)).getText().toString());
        row.performClick();

        // permissions: take away the intercom
        setting.findViewById(R.id.lt_share_rights).performClick();
        SharePermissionsActivity permissions = startedForResult(setting, SharePermissionsActivity.class);
        ListView rights = permissions.findViewById(R.id.list_view_rights);
        // Unchecks the third right, which the assertion below expects to be the video intercom.
        rights.getAdapter().getView(2, null, rights).findViewById(R.id.check_box).performClick();
        permissions.findViewById(R.id.text_save).performClick();
        returnResult(setting, permissions);
        String shown = ((TextView) setting.findViewById(R.id.tv_share_rights)).getText().toString();
        assertTrue(shown, shown.contains(setting.getString(R.string.see_video)) && !shown.contains(setting.getString(R.string.video_intercom)));

        // times: 08:00 to 20:00
        setting.findViewById(R.id.lt_share_time).performClick();
        ShareTimeActivity time = startedForResult(setting, ShareTimeActivity.class);
        setTime(time, R.id.text_start_time, 8);
        setTime(time, R.id.text_end_time, 20);
        assertEquals(View.GONE, time.findViewById(R.id.text_next_day).getVisibility());
        time.findViewById(R.id.text_save).performClick();
        returnResult(setting, time);
        assertEquals("08:00 - 20:00", ((TextView) setting.findViewById(R.id.tv_share_time)).getText().toString());

        setting.findViewById(R.id.tv_save).performClick();
        until(setting::isFinishing);
        assertEquals(setting.getString(R.string.share_success), lastToast());
        JsonObject shared = call(max.token, "GET", "v1/api/user/all/device/list", null).getAsJsonObject()
                .getAsJsonArray("shareList").get(0).getAsJsonObject();
        assertEquals(uid, shared.get("duid").getAsString());
        assertEquals(max.name, shared.get("group_name").getAsString());
        // Times are stored as minutes after midnight: 8 * 60 = 480 and 20 * 60 = 1200.
        assertEquals(8 * 60, shared.get("starttime").getAsLong());
        assertEquals(20 * 60, shared.get("endtime").getAsLong());
        String per = shared.get("per").getAsString();
        // The per string must keep viewing and alarm push and must lack the intercom.
        assertTrue(per, per.contains("See_video") && per.contains("Alarm_push") && !per.contains("Video_intercom"));
    }

    @Test
    public void overnightWindowAndShareLimit() throws Exception {
        FriendsTest.User me = FriendsTest.me("wes");
        String uid = uid();
        StandIns.server().addDevice(me.id, uid, "Yard", 4);
        // Ten friends, all given the share in the "all" group, reach the share limit before zed is
        // added.
        FriendsTest.User[] shared = new FriendsTest.User[10];
        for (int i = 0; i < shared.length; i++) {
            shared[i] = new FriendsTest.User("f" + i);
            befriend(shared[i], me);
        }
        MyShareTest.share(me, uid, "all", shared);
        FriendsTest.User zed = new FriendsTest.User("zed");
        befriend(zed, me);
        devices(1);
        // as the device settings' share row opens it
        ShareToFriendSettingActivity setting = Robolectric.buildActivity(ShareToFriendSettingActivity.class,
                new Intent().putExtra("device", App.deviceList.get(0)).putExtra("entrance", 0)).setup().get();
        ListView friends = setting.findViewById(R.id.lv_friends);
        // Lists all eleven friends: the ten shared ones and zed.
        until(() -> friends.getAdapter().getCount() == 11);
        // Before a window is chosen, the time row shows the modif_all text.
        assertEquals(setting.getString(R.string.modif_all), ((TextView) setting.findViewById(R.id.tv_share_time)).getText().toString());

        // 22:00 to 06:00 runs into the next day
        setting.findViewById(R.id.lt_share_time).performClick();
        ShareTimeActivity time = startedForResult(setting, ShareTimeActivity.class);
        setTime(time, R.id.text_start_time, 22);
        setTime(time, R.id.text_end_time, 6);
        // An end of 6 is earlier than the start of 22, so the next-day hint is shown and appended
        // to the saved label.
        assertEquals(View.VISIBLE, time.findViewById(R.id.text_next_day).getVisibility());
        time.findViewById(R.id.text_save).performClick();
        returnResult(setting, time);
        assertEquals("22:00 - 06:00" + setting.getString(R.string.next_day), ((TextView) setting.findViewById(R.id.tv_share_time)).getText().toString());

        // an eleventh friend is one too many
        for (int i = 0; i < 11; i++) {
            View row = friends.getAdapter().getView(i, null, friends);
            if (zed.name.equals(((TextView) row.findViewById(R.id.tv_friend_name)).getText().toString())) row.performClick();
        }
        setting.findViewById(R.id.tv_save).performClick();
        // Waits for the upper-limit toast; the screen stays open, and zed's list on the server
        // never gains the device.
        until(() -> setting.getString(R.string.share_upper_limit).equals(lastToast()));
        assertFalse(setting.isFinishing());
        assertFalse(call(zed.token, "GET", "v1/api/user/all/device/list", null).toString().contains(uid));
    }
}
