package com.dralebex.dralebex;

import static com.dralebex.dralebex.DeviceSteps.lastToast;
import static com.dralebex.dralebex.FriendsTest.call;
import static com.dralebex.dralebex.FriendsTest.until;
import static com.dralebex.dralebex.ShareToFriendTest.befriend;
import static com.dralebex.dralebex.ShareToFriendTest.devices;
import static com.dralebex.dralebex.ShareToFriendTest.startedForResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dralebex.dralebex.view.MyShareActivity;
import com.dralebex.dralebex.view.ShareToFriendActivity;
import com.dralebex.dralebex.view.ShareToFriendSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import swipe.ItemTouchHelperCallback;

/** My shares, listed by group; a group opened and changed. */
@RunWith(RobolectricTestRunner.class)
public class MyShareTest {
    /** Shares the device with the friends as the share screen would send it (my phone, at the server). */
    static void share(FriendsTest.User owner, String uid, String group, FriendsTest.User... friends) throws Exception {
        // Friend ids are joined with commas, so ids 7 and 9 give "7,9" and no friends give an
        // empty array.
        StringBuilder suids = new StringBuilder();
        for (FriendsTest.User friend : friends) suids.append(suids.length() == 0 ? "" : ",").append(friend.id);
        // The JSON is built by hand, so uid and group must not contain quotes.
        call(owner.token, "POST", "v1/api/device/share/friend", "{\"duid\":\"" + uid + "\",\"suids\":[" + suids + "],\"group_name\":\""
                + group + "\",\"starttime\":0,\"endtime\":0,\"per\":[\"See_video\",\"Alarm_push\"],\"status\":1}");
    }

    static View row(RecyclerView list, int position) {
        // Measuring exactly at 1080 by 1920 and laying out binds the visible rows; without layout
        // no view holder exists for the position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // This fails with a null pointer if the position was not laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void openAGroupAndAddAFriendToIt() throws Exception {
        FriendsTest.User me = FriendsTest.me("pam");
        FriendsTest.User nia = new FriendsTest.User("nia"), oli = new FriendsTest.User("oli");
        befriend(nia, me);
        befriend(oli, me);
        String uid = ShareToFriendTest.uid();
        // The device belongs to me and is named "Garden"; the settings page title is later checked
        // against that name.
        StandIns.server().addDevice(me.id, uid, "Garden", 4);
        // Only nia is in the group at first, so oli starts unchecked on the settings page.
        share(me, uid, "Garden-nia", nia);

        RecyclerView devices = devices(1);
        row(devices, 0).findViewById(R.id.btn_share).performClick();
        // The list's context is the hosting activity, whose started intents are read here.
        Intent next = shadowOf((Activity) devices.getContext()).getNextStartedActivity();
        assertEquals(MyShareActivity.class.getName(), next.getComponent().getClassName());
        MyShareActivity activity = Robolectric.buildActivity(MyShareActivity.class, next).setup().get();
        RecyclerView groups = activity.findViewById(R.id.rv_share);
        // The group list loads later, so the test polls for its single entry.
        until(() -> groups.getAdapter().getItemCount() == 1);
        assertEquals("Garden-nia", ((TextView) row(groups, 0).findViewById(R.id.tv_group)).getText().toString());

        row(groups, 0).performClick();
        ShareToFriendSettingActivity setting = startedForResult(activity, ShareToFriendSettingActivity.class);
        assertEquals("Garden", ((TextView) setting.findViewById(R.id.tv_title)).getText().toString());
        ListView friends = setting.findViewById(R.id.lv_friends);
        // Both friends of mine are listed, whether or not they are in the group.
        until(() -> friends.getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            View friend = friends.getAdapter().getView(i, null, friends);
            boolean isNia = nia.name.equals(((TextView) friend.findViewById(R.id.tv_friend_name)).getText().toString());
            // Only nia is checked; clicking the other row (oli) should check it.
            assertEquals(isNia, ((CheckBox) friend.findViewById(R.id.cb_selected)).isChecked());
            if (!isNia) friend.performClick();
        }
        setting.findViewById(R.id.tv_save).performClick();
        // Saving finishes the page once the server answers.
        until(setting::isFinishing);
        assertEquals(setting.getString(R.string.modif_success), lastToast());
        // The group as the server now holds it must name both friends.
        String shared = call(me.token, "GET", "v1/api/device/share/group?group=Garden-nia", null).toString();
        assertTrue(shared, shared.contains(nia.name) && shared.contains(oli.name));
    }

    /**
     * Swipes the row open and taps one of its buttons (0 = the rightmost, the first the row added;
     * 1 = the one left of it): the swipe's end and its drawing are handed to the list's
     * ItemTouchHelperCallback as ItemTouchHelper would, the tap goes to the list as a touch.
     */
    static void swipeButton(RecyclerView list, int position, int button) throws Exception {
        // ItemTouchHelper's private callback field is read by reflection, since the helper exposes
        // no getter for it.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        // ItemTouchHelper is itself an ItemDecoration, so decoration 0 is taken to be the helper
        // attached to the list.
        ItemTouchHelperCallback swipe = (ItemTouchHelperCallback) field.get(list.getItemDecorationAt(0));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        swipe.onSwiped(holder, ItemTouchHelper.LEFT);
        // The draw uses a displacement of -1080, a full-width swipe to the left, on a throwaway
        // bitmap canvas.
        swipe.onChildDraw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)), list, holder,
                -1080, 0, ItemTouchHelper.ACTION_STATE_SWIPE, false);
        View row = holder.itemView;
        // For a row whose right edge is 1080 and whose translation is -400, x is 1078 for button 0
        // and 682 for button 1; y is the row's vertical middle.
        float x = button == 0 ? row.getRight() - 2 : row.getRight() + row.getTranslationX() + 2, y = (row.getTop() + row.getBottom()) / 2f;
        long now = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms later at the same point make a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Time is advanced past the double-tap timeout so that handlers waiting out a possible
        // second tap get to run.
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void renameAndDeleteGroupsByTheirSwipeButtons() throws Exception {
        FriendsTest.User me = FriendsTest.me("ula");
        FriendsTest.User vic = new FriendsTest.User("vic");
        befriend(vic, me);
        String uid = ShareToFriendTest.uid();
        StandIns.server().addDevice(me.id, uid, "Gate", 4);
        share(me, uid, "Gate-vic", vic);
        devices(1);
        // Built without an intent, so the page lists all of my groups.
        MyShareActivity activity = Robolectric.buildActivity(MyShareActivity.class).setup().get();
        RecyclerView groups = activity.findViewById(R.id.rv_share);
        until(() -> groups.getAdapter().getItemCount() == 1);

        // "+": a new share starts from my own devices
        activity.findViewById(R.id.tv_right).performClick();
        ShareToFriendActivity pick = startedForResult(activity, ShareToFriendActivity.class);
        ListView mine = pick.findViewById(R.id.lv_share_devices);
        // The picker must list exactly one device, the one named "Gate".
        assertEquals(1, mine.getAdapter().getCount());
        assertEquals("Gate", mine.getAdapter().getItem(0));

        // rename: spaces taken out, empty refused
        row(groups, 0);
        swipeButton(groups, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Saving with the name field still empty must be refused with a toast.
        dialog.findViewById(R.id.btn_save).performClick();
        assertEquals(activity.getString(R.string.enter_group_name), lastToast());
        ((EditText) dialog.findViewById(R.id.et_name)).setText("Gate friends");
        dialog.findViewById(R.id.btn_save).performClick();
        // The test waits for the toast and then for the row to show the name with its space
        // removed.
        until(() -> activity.getString(R.string.rename_success).equals(lastToast()));
        until(() -> "Gatefriends".equals(((TextView) row(groups, 0).findViewById(R.id.tv_group)).getText().toString()));
        // The server must know the group under its new name, still shared with vic.
        assertTrue(call(me.token, "GET", "v1/api/device/share/group?group=Gatefriends", null).toString().contains(vic.name));

        // delete
        swipeButton(groups, 0, 1);
        // The confirming dialog's btn_save carries out the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_save).performClick();
        until(() -> groups.getAdapter().getItemCount() == 0);
        // The server's list of my shared groups must be empty afterwards.
        assertEquals("[]", call(me.token, "GET", "v1/api/device/app/group/share", null).toString());
    }
}
