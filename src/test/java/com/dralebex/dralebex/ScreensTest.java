/*
 * Opens each activity in the table under Robolectric as a signed-in user with one device, fills
 * its intent extras and preference flags from that table's row, then lets the clock run, switches
 * storage screens through their fragments, turns every ViewPager to each page, and draws at
 * 1080x1920. Any throwable or unexpected finish is recorded in a list instead of ending the test,
 * so one broken screen does not hide the rest, and the single assertion at the end reports them
 * all. Order matters: the choreographer is paused before any activity is built, and
 * LiveAudioActivity is only paused, not destroyed, so the sdCardStorage row that follows it can
 * use its connection.
 */
package com.dralebex.dralebex;

import static com.dralebex.dralebex.DeviceSteps.newUid;
import static com.dralebex.dralebex.DeviceSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.dralebex.dralebex.bleconfig.BleConfigFirstActivity;
import com.dralebex.dralebex.bleconfig.BleNearbyActivity;
import com.dralebex.dralebex.bleconfig.BleScanResult;
import com.dralebex.dralebex.bleconfig.DeviceAutoSearchActivity;
import com.dralebex.dralebex.view.*;
import com.google.gson.Gson;
import com.renvovio.libscan.activity.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.model.DeviceInfo;
import app.model.DeviceItem;
import app.model.DeviceSubscription;
import app.model.PayOrder;
import app.model.PreferenceItem;
import app.model.UserAccount;
import model.PushInfo;

/**
 * Issues 8 and 10: as a signed-in user with one device, every activity of the manifest (and each fragment
 * the main tabs, the pagers and the storage screens host) opens with the extras its callers pass, is laid
 * out and drawn, and does not crash or close.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void everyScreenOpens() throws Exception {
        // The ringing screen's hint arrows animate without end: frames then wait for the clock, as on a device
        ShadowChoreographer.setPaused(true);
        // The nanoTime suffix keeps this user name distinct from any earlier sign-in in the same
        // process.
        long me = StandIns.signIn("screens" + System.nanoTime(), "secret123");
        String uid = newUid();
        StandIns.server().addDevice(me, uid, "Door", 4);
        // MainActivity's setup fills App.deviceList; the next line polls until it holds the single
        // added device, which then serves as the device extra in the table.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> App.deviceList.size() == 1);
        DeviceInfo device = App.deviceList.get(0);
        // One push for the added device's uid, reused by the ringing, notify and friends dialog
        // rows.
        PushInfo push = new PushInfo(uid, "4", "1", "", "Ring", "", "", "", "", "Door", "");
        UserAccount user = new UserAccount(me, "screens", "screens@mail.example", "", "", 0, 0, 0);
        PreferenceItem lockUser = new PreferenceItem();
        lockUser.setValue("Key 1");
        // The clip file is never written: registering a MediaInfo for its path lets Robolectric's
        // ShadowMediaPlayer accept it as a data source for the image, video and audio screens.
        File media = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media.getPath()), new ShadowMediaPlayer.MediaInfo());
        // Each row is an activity class followed by key/value pairs. A key starting with "pref:"
        // sets that PageDataConfig flag to true; every other value becomes an extra, chosen by its
        // runtime type. The same class may appear in more than one row to open it with different
        // extras.
        Object[][] screens = {
                {LoginActivity.class}, {MainActivity.class},
                {CallRingingActivity.class, "pushInfo", push, "notify_id", 1, "pref:isPushInfoIn", true},
                {NotifyDialogActivity.class, "pushInfo", push, "uid", uid, "TYPE_PUSH_CLICKED", 2,
                        "pref:isPushInfoEnterNotify", true},
                {FriendsDialogActivity.class, "pushInfo", push, "uid", uid, "TYPE_PUSH_CLICKED", 2},
                {LiveViewActivity.class, "position", 0, "orientation", 0, "entrance", 0},
                {LiveViewPortraitActivity.class, "position", 0, "orientation", 90, "entrance", 0},
                {ImageActivity.class, "EXTRA_PATH", media.getPath(), "defaultErrorImageID", 2131558477},
                {AddFriendActivity.class, "a", "friend", "i", 2L},
                {VideoActivity.class, "EXTRA_PATH", media.getPath()},
                {AudioPlayActivity.class, "EXTRA_PATH", media.getPath()},
                {AboutActivity.class}, {AlarmSettingActivity.class},
                {AudioSetActivity.class, "uid", uid, "record_mode", device.getRecordMode(), "record_time",
                        device.getRecordTime(), "standby_mode", device.getStandbyMode(), "record_sensitivity",
                        device.getRecordSensitivity()},
                {AuthorityTransferActivity.class, "data", new ArrayList<>(Arrays.asList(new DeviceItem()))},
                {ContinuePayActivity.class, "type", 0, "uid", uid},
                {DeleteAccountActivity.class}, {DeleteAccount2Activity.class, "type", "email"},
                {FriendsActivity.class}, {IntroductionActivity.class}, {ModifyKeyUserNameActivity.class, "LockUserVo", lockUser},
                {ModifyNameActivity.class, "device", device}, {ModifyPasswordActivity.class, "UserVo", user},
                {ModifyUserNameActivity.class}, {MyQrcodeActivity.class, "UserVo", user}, {MyShareActivity.class},
                {NewForgetActivity.class}, {NewRegisterActivity.class}, // OrderActivity: OrderTest opens it
                {OrderDetailsActivity.class, "order", new Gson().fromJson("{\"time_start\":\"20260101120000\","
                        + "\"time_end\":\"20270101120000\",\"out_trade_no\":\"1\",\"name\":\"Cloud\"}", PayOrder.class)}, {PhoneCodeActivity.class},
                {RePayActivity.class, "url", System.getProperty("dralebex.host")},
                {RecordSettingActivity.class}, {RenameShareDeviceActivity.class, "device", device},
                {SDCardManageActivity.class}, {SelectDeviceTypeActivity.class}, {SettingActivity.class, "position", 0},
                {SharePermissionsActivity.class, "permission", new ArrayList<>(new DeviceSubscription(uid).getFeatures()),
                        "device", "4"},
                {ShareStorageActivity.class, "uid", uid},
                {ShareTimeActivity.class, "startTime", 0L, "endTime", 0L},
                {ShareToFriendSettingActivity.class, "device", device, "entrance", 0},
                {Storage2Activity.class, "uid", uid, "fragment_type", "cloudStorage"},
                // the card page reaches the device through the live audio page's connection, which the app keeps open below it
                {LiveAudioActivity.class, "position", 0, "orientation", 0, "entrance", 0},
                {Storage2Activity.class, "uid", uid, "fragment_type", "sdCardStorage"},
                {StorageActivity.class, "uid", uid}, {TimezoneListActivity.class, "TimeZone", TimeZone.getDefault()},
                {TimezoneSettingActivity.class, "device", device},
                {TransferActivity.class, "uid", uid, "child_id", -1, "child_name", "", "orientation", 0},
                {UpdateActivity.class, "device", device, "version", ""}, {UserActivity.class},
                {FeedBackActivity.class, "type", FeedBackActivity.TYPE_FEEDBACK_OTHER}, {ShareToFriendActivity.class},
                {DeviceAutoSearchActivity.class}, {BleConfigFirstActivity.class, "EXTRA_TYPE", "4"},
                {BleNearbyActivity.class, "EXTRA_DEVICE", new BleScanResult("Door", "00:11:22:33:44:55", 4)},
                {CaptureActivity.class}, // BleConfigActivity closes itself when no camera connects (BleConfigTest)
        };
        // Holds one "Name(value): reason" line per failed screen; an empty list means every screen
        // passed.
        List<String> failed = new ArrayList<>();
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked") Class<? extends Activity> type = (Class<? extends Activity>) screen[0];
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
            // The index steps by two, so screen[i] is always a key and screen[i + 1] its value;
            // every row therefore needs an odd length.
            for (int i = 1; i < screen.length; i += 2) {
                // The value after a "pref:" key is never read, so the flag is always stored as
                // true. commit() writes before the activity is built, and the flag stays set for
                // all later rows, because nothing clears it.
                if (((String) screen[i]).startsWith("pref:")) {
                    RuntimeEnvironment.getApplication().getSharedPreferences("PageDataConfig", 0).edit()
                            .putBoolean(((String) screen[i]).substring(5), true).commit();
                } else if (screen[i + 1] instanceof Integer) {
                    intent.putExtra((String) screen[i], (int) screen[i + 1]);
                } else if (screen[i + 1] instanceof Long) {
                    intent.putExtra((String) screen[i], (long) screen[i + 1]);
                } else if (screen[i + 1] instanceof String) {
                    intent.putExtra((String) screen[i], (String) screen[i + 1]);
                } else {
                    intent.putExtra((String) screen[i], (Serializable) screen[i + 1]);
                }
            }
            // When the row has pairs, the first value is added to the label. For example, the
            // settings row gives "SettingActivity(0)".
            String name = type.getSimpleName() + (screen.length > 1 ? "(" + screen[2] + ")" : "");
            try {
                // setup() drives the activity through create, start, resume and visible before it
                // is inspected.
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
                Activity activity = controller.get();
                // With the choreographer paused, frames and delayed tasks run only as the clock is
                // advanced, so each screen gets one second of main-looper time here.
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                // Storage screens start on a loading page. Waiting for another fragment lets the
                // device or server answer arrive before hosted() reads sdCardVo.
                if (activity instanceof StorageActivity || activity instanceof Storage2Activity) {
                    waitFor(() -> showsMoreThanLoading(activity));
                }
                // hosted() returns no tags for any other activity. switchFragment is found with
                // getMethod, so it must be public, and errors from inside it arrive wrapped, which
                // the catch unwraps.
                for (String tag : hosted(activity)) {
                    activity.getClass().getMethod("switchFragment", String.class).invoke(activity, tag);
                    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                    draw(activity);
                }
                // Walks the whole view tree from the decor view and draws once more at the end.
                pages(activity, activity.getWindow().getDecorView());
                Intent next = shadowOf(activity).getNextStartedActivity();
                // getNextStartedActivity pops the first queued start. LoginActivity may finish
                // only if that start is MainActivity, as it is for a user already signed in.
                boolean handedOn = type == LoginActivity.class && next != null
                        && next.getComponent().getClassName().equals(MainActivity.class.getName());
                if (activity.isFinishing() && !handedOn) {
                    failed.add(name + ": finished");
                }
                // The live audio screen is left paused rather than destroyed, after its client
                // manager reports a non-negative status. The following Storage2Activity
                // sdCardStorage row relies on that open connection. continue skips the teardown
                // below.
                if (activity instanceof LiveAudioActivity) {
                    waitFor(() -> LiveAudioActivity.avClientManager != null && LiveAudioActivity.avClientManager.getStatus() >= 0);
                    controller.pause();
                    continue;
                }
                // Every other screen is torn down, and its destroy callbacks get a second of
                // looper time, before the next row is opened.
                controller.pause().stop().destroy();
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            } catch (Throwable e) {
                // Errors raised through Method.invoke come wrapped in an
                // InvocationTargetException. When the class name says so and a cause exists, the
                // cause is reported instead of the wrapper.
                Throwable cause = e.getCause() != null && e.getClass().getName().contains("Invocation") ? e.getCause() : e;
                failed.add(name + ": " + cause);
                cause.printStackTrace();
            }
        }
        // Comparing against the empty string makes JUnit's failure message show every failed
        // screen, one per line.
        assertEquals("", String.join("\n", failed));
    }

    /** The fragments a storage screen switches between; the card ones only once the device told its card. */
    private static List<String> hosted(Activity activity) throws Exception {
        // Example: a Storage2Activity whose sdCardVo is set yields six tags, namely Loading,
        // DeviceOffline, NoSdCard, CloudAudio, SdCard and SdCardList. A StorageActivity without a
        // card yields only the first three.
        List<String> tags = new ArrayList<>();
        if (activity instanceof Storage2Activity || activity instanceof StorageActivity) {
            tags.addAll(Arrays.asList("LoadingFragment", "DeviceOfflineFragment", "NoSdCardFragment"));
            if (activity instanceof Storage2Activity) {
                tags.add("CloudAudioFragment");
            }
            // getDeclaredField looks only at the activity's own class, so both storage activities
            // must declare sdCardVo themselves. Otherwise NoSuchFieldException reaches the
            // caller's catch.
            Field card = activity.getClass().getDeclaredField("sdCardVo");
            card.setAccessible(true);
            if (card.get(activity) != null) {
                tags.addAll(Arrays.asList("SdCardFragment", "SdCardListFragment"));
            }
        }
        return tags;
    }

    /** A storage screen has left its loading page once the server or the device answered. */
    private static boolean showsMoreThanLoading(Activity activity) {
        // Any visible fragment counts unless its tag is exactly "LoadingFragment"; a fragment with
        // a null tag also counts.
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible() && !"LoadingFragment".equals(fragment.getTag())) {
                return true;
            }
        }
        return false;
    }

    /** Turns every pager to each of its pages (the main tabs, the message tabs), laying out and drawing each. */
    private static void pages(Activity activity, View view) {
        // Pages are set without smooth scrolling, and the looper runs after each one so the
        // adapter can attach that page's content before it is drawn.
        if (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null) {
            for (int i = 0; i < ((ViewPager) view).getAdapter().getCount(); i++) {
                ((ViewPager) view).setCurrentItem(i, false);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                draw(activity);
            }
        }
        // Children are visited after a pager has been paged, so each nested pager is turned
        // through its own pages too.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                pages(activity, ((ViewGroup) view).getChildAt(i));
            }
        }
        // Only the top-level call, on the decor view, ends with a draw, so a screen without any
        // pager is still drawn once.
        if (view == activity.getWindow().getDecorView()) {
            draw(activity);
        }
    }

    /**
     * Each call measures and lays out the decor view exactly at 1080x1920, then draws it onto a
     * new ARGB_8888 bitmap of that size.
     */
    private static void draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        root.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
    }
}
