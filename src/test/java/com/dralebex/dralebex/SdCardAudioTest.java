/*
 * Exercises the SD-card file list of a type-15 recorder, reached from its live audio page. Each
 * test seeds the per-uid device state in IVIEWSAVAPIs.device(uid), opens LiveAudioActivity, taps
 * its storage icon, pauses it, and builds Storage2Activity from the intent that tap started. The
 * first test downloads one file and deletes the other; the second expects the no-card page. The
 * static helpers here keep every wait on the main looper, and every access to device state happens
 * under that device's lock.
 */
package com.dralebex.dralebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralebex.dralebex.fragment.NoSdCardFragment;
import com.dralebex.dralebex.fragment.SdCardListFragment;
import com.dralebex.dralebex.view.LiveAudioActivity;
import com.dralebex.dralebex.view.Storage2Activity;
import com.renvovio.api.IVIEWSAVAPIs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import app.model.DeviceInfo;
import vendor.VendorServer;

/** The audio recorder's SD-card list, from the live audio page, with download and delete. */
@RunWith(RobolectricTestRunner.class)
public class SdCardAudioTest {
    /**
     * Set before each test from StandIns.server().
     */
    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIns.server();
    }

    /** Signs a new user in (StandIns) and lets the app read the stored session, not one cached by an earlier test. */
    static long signIn(String user) throws Exception {
        long id = StandIns.signIn(user, "secret123");
        com.dralebex.dralebex.view.LoginActivity.getLoginResponseVo();
        return id;
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after 15 s. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is in wall-clock time. Each pass advances the main looper's clock by 100 ms
        // and sleeps 10 ms of real time, so at most about 1500 passes, or 150 s of looper time,
        // run before the assertion fails.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** The live audio page of a new type-15 device of the user, connected to the device stand-in. */
    static ActivityController<LiveAudioActivity> liveAudio(VendorServer server, long userId, String uid) throws Exception {
        // The device is registered with the server, and App.deviceList is also replaced by this
        // one DeviceInfo, so the position extra 0 below selects it.
        server.addDevice(userId, uid, "Recorder", 15);
        App.deviceList.clear();
        App.deviceList.add(new DeviceInfo(1, uid, "Recorder", 1, "", "15", 0, ""));
        Intent intent = new Intent(App.getInstance(), LiveAudioActivity.class)
                .putExtra("entrance", LiveAudioActivity.ENTRANCE_NORMAL).putExtra("position", 0);
        ActivityController<LiveAudioActivity> live = Robolectric.buildActivity(LiveAudioActivity.class, intent).setup();
        // setup() alone does not wait for the connection; this returns only once the static client
        // manager exists with a non-negative status.
        waitUntil(() -> LiveAudioActivity.avClientManager != null && LiveAudioActivity.avClientManager.getStatus() >= 0);
        return live;
    }

    static String uid() {
        StringBuilder b = new StringBuilder();
        Random random = new Random();
        while (b.length() < 20) {
            b.append("ABCDEFGHJKLMNPQRSTUVWXYZ0123456789".charAt(random.nextInt(34)));
        }
        return b.toString();
    }

    @Test
    public void ownerListsDownloadsAndDeletesCardFiles() throws Exception {
        long me = signIn("sdowner");
        String uid = uid();
        // The seeded generator makes the 70000 bytes the same on every run, and they are later
        // compared byte for byte with the downloaded file.
        byte[] audio = new byte[70000];
        new Random(1).nextBytes(audio);
        IVIEWSAVAPIs.Device device = IVIEWSAVAPIs.device(uid);
        // Device state is changed and read only inside synchronized blocks on the device object.
        synchronized (device) {
            device.sdFiles.add(new IVIEWSAVAPIs.SdFile("REC_0001.wav", 1700000000L, me, audio));
            device.sdFiles.add(new IVIEWSAVAPIs.SdFile("REC_0002.wav", 1700000600L, me, new byte[10]));
        }
        ActivityController<LiveAudioActivity> live = liveAudio(server, me, uid);
        live.get().findViewById(R.id.image_icon_2).performClick();
        Intent next = started(live.get(), Storage2Activity.class);
        // Paused, not destroyed, because the storage screen works through the live page's
        // connection.
        live.pause();

        ActivityController<Storage2Activity> storageController = Robolectric.buildActivity(Storage2Activity.class, next).setup();
        Storage2Activity storage = storageController.get();
        // Waits for the adapter to report three items, then takes the list again outside the
        // lambda.
        waitUntil(() -> list(storage) != null && list(storage).getAdapter().getItemCount() == 3);
        RecyclerView list = list(storage);
        // A 20000-pixel height lays out every row as a child, so child 0 is the first item's view.
        layOut(list);
        assertEquals("REC_0001.wav", ((TextView) list.getChildAt(0).findViewById(R.id.nameText)).getText().toString());

        // Any copy left by an earlier run is removed, so the length check below can only pass
        // after a fresh download.
        File file = new File(app.media.FileUtils.getWavDirPath() + "REC_0001.wav");
        file.delete();
        list.getChildAt(0).findViewById(R.id.loadView).performClick();
        // Waits until both the file holds all 70000 bytes and the manager counts exactly one
        // download.
        waitUntil(() -> file.length() == audio.length && SdCardListFragment.sdcardAudioManager.getDownloadedCount() == 1);
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));

        // Scrolling and laying out again ensure that position 1 has a view holder; clicking it
        // opens the file dialog inside the fragment's child manager.
        list.scrollToPosition(1);
        layOut(list);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        SdCardListFragment fragment = (SdCardListFragment) storage.getSupportFragmentManager()
                .findFragmentByTag(SdCardListFragment.class.getSimpleName());
        waitUntil(() -> fragment.getChildFragmentManager().findFragmentByTag("FileOperateDialog") != null);
        ((androidx.fragment.app.DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("FileOperateDialog"))
                .getDialog().findViewById(R.id.deleteButton).performClick();
        // After the delete, the adapter count drops from three to two, and the device keeps only
        // REC_0001.wav.
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        synchronized (device) {
            assertEquals(1, device.sdFiles.size());
            assertEquals("REC_0001.wav", device.sdFiles.get(0).id);
        }
        // The storage screen is torn down first; the live page is finished before its stop and
        // destroy.
        storageController.pause().stop().destroy();
        live.get().finish();
        live.stop().destroy();
    }

    @Test
    public void deviceWithoutCardShowsNoCardScreen() throws Exception {
        long me = signIn("sdnocard");
        String uid = uid();
        IVIEWSAVAPIs.Device device = IVIEWSAVAPIs.device(uid);
        synchronized (device) {
            // With sdStatus 0, the storage screen is expected to show NoSdCardFragment, and list()
            // returns null.
            device.sdStatus = 0;
        }
        ActivityController<LiveAudioActivity> live = liveAudio(server, me, uid);
        live.get().findViewById(R.id.image_icon_2).performClick();
        Intent next = started(live.get(), Storage2Activity.class);
        live.pause();

        ActivityController<Storage2Activity> storageController = Robolectric.buildActivity(Storage2Activity.class, next).setup();
        Storage2Activity storage = storageController.get();
        waitUntil(() -> storage.getSupportFragmentManager().findFragmentByTag(NoSdCardFragment.class.getSimpleName()) != null);
        assertEquals(null, list(storage));
        storageController.pause().stop().destroy();
        live.get().finish();
        live.stop().destroy();
    }

    /** The last activity intent the activity started for the given class (permission requests are skipped). */
    static Intent started(android.app.Activity activity, Class<?> target) {
        Intent found = null;
        // Drains the whole start queue and keeps the last match. Starts with no component, such as
        // permission requests, are skipped, and every drained intent is consumed.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName())) {
                found = intent;
            }
        }
        assertTrue("not started: " + target.getSimpleName(), found != null);
        return found;
    }

    /**
     * The exact 20000-pixel height leaves room for every row of a short list, so none is recycled
     * out of view.
     */
    static void layOut(android.view.View view) {
        view.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(20000, android.view.View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 20000);
    }

    private static RecyclerView list(Storage2Activity storage) {
        SdCardListFragment fragment = (SdCardListFragment) storage.getSupportFragmentManager()
                .findFragmentByTag(SdCardListFragment.class.getSimpleName());
        // Null both when the fragment is absent and when its view has not been created yet.
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(R.id.recyclerView);
    }
}
