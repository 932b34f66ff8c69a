/*
 * Tests the Messages tab of the main screen: alarm events are listed, deleted and labelled, event
 * videos are fetched from two cameras and played, cloud recordings are downloaded, played and
 * deleted, and an album photo opens in the image viewer. Each test signs a user in with StandIns
 * and sets up devices, events, cloud files or an album photo. It then calls openMessages, which
 * builds a fresh MainActivity after setUp's freshProcess has closed the previous test's caches.
 * The pages load asynchronously, so the tests poll with waitFor: they first find the visible
 * sub-page with eventsPage, cloudPage or a fragment search, then search its text with texts.
 */
package com.dralebex.dralebex;

import static com.dralebex.dralebex.DeviceSteps.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralebex.dralebex.fragment.CloudFragment;
import com.dralebex.dralebex.fragment.CloudInfoFragment;
import com.dralebex.dralebex.fragment.EventsInfoFragment;
import com.dralebex.dralebex.fragment.LocalAlbumFragment;
import com.dralebex.dralebex.view.ImageActivity;
import org.robolectric.RuntimeEnvironment;
import com.dralebex.dralebex.fragment.MessageFragment;
import com.dralebex.dralebex.fragment.ServerMessageFragment;

import app.ui.list.RecordListAdapter;
import com.dralebex.dralebex.view.VideoActivity;
import com.renvovio.api.IVIEWSAVAPIs;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import app.cloud.CloudFile;
import app.cloud.MessageCache;
import app.ui.list.RecordAdapter;
import com.dralebex.dralebex.dialog.CloudDownloadDialog;
import com.dralebex.dralebex.view.AudioPlayActivity;
import app.download.DownloadManager;
import app.message.MessageManager;
import message.date.MessageDateManager;
import com.dralebex.dralebex.room.serverinface.ServerInterfaceDB;
import com.dralebex.dralebex.view.LoginActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import androidx.fragment.app.Fragment;
import vendor.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Server object from StandIns.server(), which each test fills with its own users, devices,
     * events and cloud files.
     */
    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIns.server();
        AndroidHttp.install();
        // Runs before each test, so caches opened for a previous test's user do not carry over
        // into this one.
        freshProcess();
        // Robolectric's player knows no file by itself; here it reads every media file as one second long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Each test is a new start of the app: the caches a previous test's user opened are closed, as a new process has none. */
    static void freshProcess() {
        MessageManager.clearInstance();
        MessageDateManager.release();
        MessageCache.clear();
        ServerInterfaceDB.closeInstance();
        DownloadManager.getInstance().clearUserId();
    }

    /**
     * Depth-first list of the text of every TextView under the view, buttons and edit fields
     * included since they are TextViews; a TextView's own children are not searched.
     */
    static List<String> texts(View view) {
        List<String> list = new ArrayList<>();
        if (view instanceof TextView) {
            list.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                list.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return list;
    }

    static String uid(String prefix) {
        // Pads the prefix with zeros and cuts it to 20 characters, so "EVTA" gives EVTA followed
        // by 16 zeros; a prefix longer than 20 characters is cut short.
        return (prefix + "00000000000000000000").substring(0, 20);
    }

    /** Opens the Messages tab of a freshly started MainActivity and returns its page. */
    static MessageFragment openMessages() {
        // a new process reads the session that StandIns.signIn stored
        LoginActivity.getLoginResponseVo();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the screen is drawn (its pagers laid out) before the user taps the tab
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // Tapping lt_live and then idling brings up the MessageFragment that the loop below looks
        // for; if none appears, the test fails with an AssertionError.
        main.findViewById(R.id.lt_live).performClick();
        ShadowLooper.idleMainLooper();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MessageFragment) return (MessageFragment) f;
        }
        throw new AssertionError("no messages page");
    }

    static EventsInfoFragment eventsPage(MessageFragment messages) {
        for (Fragment f : messages.getChildFragmentManager().getFragments()) {
            if (f instanceof ServerMessageFragment) {
                for (Fragment page : f.getChildFragmentManager().getFragments()) {
                    // Only a page that has a view and a true user-visible hint counts; until one
                    // does, the method returns null, which is why every wait checks for null
                    // first.
                    if (page instanceof EventsInfoFragment && page.getView() != null && page.getUserVisibleHint()) return (EventsInfoFragment) page;
                }
            }
        }
        return null;
    }

    @Test
    public void alarmEventsOfTodayAreListedAndDeleted() throws Exception {
        long user = StandIns.signIn("events1", "secret123");
        String uid = uid("EVTA");
        server.addDevice(user, uid, "Front door", 1);
        // before and after bracket the event's creation, and the shown time must match one of
        // them, because adding the event may cross a second boundary.
        long before = System.currentTimeMillis();
        server.addEvent(uid, "2", "", "{\"event_device\":\"LOCK_PUSH\",\"event_type\":\"01\"}");
        long after = System.currentTimeMillis();
        MessageFragment messages = openMessages();
        waitFor(() -> eventsPage(messages) != null && texts(eventsPage(messages).getView()).contains("Front door"));
        // getChildAt(0) is the first laid-out row, which is the only event this user has.
        View row = eventList(messages).getChildAt(0);
        assertEquals(messages.getString(R.string.lock_event_open), ((TextView) row.findViewById(R.id.tvStatus)).getText().toString());
        String time = ((TextView) row.findViewById(R.id.tvTime)).getText().toString();
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm:ss");
        assertTrue(time, time.equals(clock.format(new Date(before))) || time.equals(clock.format(new Date(after))));
        // A long press on the row brings up the delete confirmation.
        row.performLongClick();
        confirmDelete();
        waitFor(() -> !texts(eventsPage(messages).getView()).contains("Front door"));
    }

    /** Taps OK on the delete confirm, which shows the one pair of buttons its caller wires. */
    static void confirmDelete() {
        // Idles so that the confirmation posted by the long press is showing before it is fetched.
        ShadowLooper.idleMainLooper();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Both buttons must be shown, which proves that the latest dialog is the confirmation and
        // not some other dialog.
        assertTrue(confirm.findViewById(R.id.btn_ok).isShown() && confirm.findViewById(R.id.btn_cancel).isShown());
        confirm.findViewById(R.id.btn_ok).performClick();
    }

    static RecyclerView eventList(MessageFragment messages) {
        return eventsPage(messages).getView().findViewById(R.id.recyclerView);
    }

    @Test
    public void eventVideosOfTwoCamerasAreDownloadedFromTheDevicesAndPlayed() throws Exception {
        long user = StandIns.signIn("events2", "secret123");
        String porch = uid("EVTB"), garage = uid("EVTG");
        // Works in microseconds, milliseconds times 1000, so each recording runs from 5 s before
        // now (5,000,000 µs) to 3 s after (3,000,000 µs).
        long now = System.currentTimeMillis() * 1000;
        for (String uid : new String[]{porch, garage}) {
            server.addDevice(user, uid, uid.equals(porch) ? "Porch" : "Garage", 1);
            IVIEWSAVAPIs.device(uid).recordings.add(new IVIEWSAVAPIs.Recording(now - 5000000L, now + 3000000L, (byte) 0));
            // addEvent returns the new event's id, and setEventField uses it to mark that event's
            // video_status as 1.
            server.setEventField(server.addEvent(uid, "2", "", ""), "video_status", "1");
        }
        MessageFragment messages = openMessages();
        waitFor(() -> eventsPage(messages) != null && texts(eventsPage(messages).getView()).containsAll(Arrays.asList("Porch", "Garage")));
        String today = new SimpleDateFormat("_yyyy-MM-dd_").format(new Date());
        Set<String> downloaded = new HashSet<>();
        for (int row = 0; row < 2; row++) {
            // The thumbnails of the two rows are tapped in turn; each must start VideoActivity
            // with a non-empty .mp4 whose name holds today's date.
            eventList(messages).getChildAt(row).findViewById(R.id.ivThumbnail).performClick();
            Activity main = messages.getActivity();
            Intent[] started = new Intent[1];
            // Polls because the download finishes asynchronously; the array lets the lambda hand
            // the intent out.
            waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
            assertEquals(VideoActivity.class.getName(), started[0].getComponent().getClassName());
            File video = new File(started[0].getStringExtra("EXTRA_PATH"));
            assertTrue(video.getName(), video.getName().endsWith(".mp4") && video.getName().contains(today));
            assertTrue(video.length() > 0);
            // The first 20 characters of the file name are the camera's uid, so the set shows one
            // video per camera whatever order the rows are in.
            downloaded.add(video.getName().substring(0, 20));
        }
        assertEquals(new HashSet<>(Arrays.asList(porch, garage)), downloaded);
    }

    @Test
    public void personOnAnEventIsLabelled() throws Exception {
        long user = StandIns.signIn("events3", "secret123");
        String uid = uid("EVTC");
        server.addDevice(user, uid, "Hall", 1);
        // Sets event_user_id on the event, so the event has a person to label.
        server.setEventField(server.addEvent(uid, "2", "", ""), "event_user_id", "7");
        MessageFragment messages = openMessages();
        waitFor(() -> eventsPage(messages) != null && texts(eventsPage(messages).getView()).contains("Hall"));
        eventList(messages).getChildAt(0).performLongClick();
        ShadowLooper.idleMainLooper();
        // In the long-press dialog, dialog_markss leads on to the rename dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_markss).performClick();
        ShadowLooper.idleMainLooper();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.one_name)).setText("Grandma");
        rename.findViewById(R.id.common_ok).performClick();
        RecordListAdapter adapter = (RecordListAdapter) eventList(messages).getAdapter();
        // Waits until the adapter's first item carries the new remark; by then the rename dialog
        // must be closed.
        waitFor(() -> "Grandma".equals(adapter.getItemAt(0).getRemarks()));
        assertTrue(!rename.isShowing());
    }

    static CloudInfoFragment cloudPage(MessageFragment messages) {
        for (Fragment f : messages.getChildFragmentManager().getFragments()) {
            if (f instanceof CloudFragment) {
                for (Fragment page : f.getChildFragmentManager().getFragments()) {
                    if (page instanceof CloudInfoFragment && page.getView() != null && page.getUserVisibleHint()) return (CloudInfoFragment) page;
                }
            }
        }
        return null;
    }

    @Test
    public void cloudRecordingIsDownloadedAndPlayed() throws Exception {
        long user = StandIns.signIn("cloud1", "secret123");
        String uid = uid("CLDA");
        server.addDevice(user, uid, "Baby room", 15);
        // The two files differ in fill byte (1 and 2) and in size, so the downloaded file can be
        // matched to its source.
        byte[] first = new byte[1600], second = new byte[2400];
        java.util.Arrays.fill(first, (byte) 1);
        java.util.Arrays.fill(second, (byte) 2);
        server.addCloudFile(uid, "first.wav", first, 5);
        server.addCloudFile(uid, "second.wav", second, 7);
        // the phone has room for it (Robolectric's storage reports none free)
        org.robolectric.shadows.ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 1000, 1000, 1000);
        MessageFragment messages = openMessages();
        messages.getView().findViewById(R.id.tv_cloud).performClick();
        // Each file shows as a row named after its device, so two occurrences of "Baby room" mean
        // that both files are listed.
        waitFor(() -> cloudPage(messages) != null && Collections.frequency(texts(cloudPage(messages).getView()), "Baby room") == 2);
        RecyclerView list = cloudPage(messages).getView().findViewById(R.id.recyclerView);
        SdCardAudioTest.layOut(list);
        // The row order is not fixed, so the expected bytes are chosen by the first row's file
        // name.
        CloudFile file = ((RecordAdapter) list.getAdapter()).getItem(0);
        byte[] stored = file.getFileName().equals("first.wav") ? first : second;
        // the download-manager sheet is open while the recording downloads
        messages.getView().findViewById(R.id.iv_load).performClick();
        ShadowLooper.idleMainLooper();
        // The download sheet is found by its fragment tag, and its task list is checked before and
        // after the download.
        CloudDownloadDialog sheet = (CloudDownloadDialog) messages.getChildFragmentManager().findFragmentByTag("CloudDownloadDialog");
        RecyclerView tasks = sheet.getView().findViewById(R.id.recycler_view);
        // The progress button starts the download, and the task appears in the already-open sheet
        // at once.
        list.getChildAt(0).findViewById(R.id.progressButton).performClick();
        assertEquals(1, tasks.getAdapter().getItemCount());
        waitFor(() -> file.getVerifiedLoadState() == 2);
        // done: the row shows it whole, the task leaves the sheet, and the file holds the server's bytes
        assertEquals(1f, file.getProgressFraction(), 0f);
        assertEquals(0, tasks.getAdapter().getItemCount());
        assertArrayEquals(stored, java.nio.file.Files.readAllBytes(new File(file.getLocalPath()).toPath()));
        sheet.dismiss();
        // Tapping the downloaded row starts the player with the file's local path.
        list.getChildAt(0).performClick();
        Intent play = shadowOf(messages.getActivity()).getNextStartedActivity();
        assertEquals(file.getLocalPath(), play.getStringExtra("EXTRA_PATH"));
        AudioPlayActivity player = Robolectric.buildActivity(AudioPlayActivity.class, play).setup().get();
        // Idles for 100 ms so the player, given the one-second length set in setUp, can prepare
        // and start.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // mediaPlayer is a private field of the activity and is read through reflection.
        assertTrue(((android.media.MediaPlayer) org.robolectric.util.ReflectionHelpers.getField(player, "mediaPlayer")).isPlaying());
    }

    @Test
    public void cloudRecordingIsDeleted() throws Exception {
        long user = StandIns.signIn("cloud2", "secret123");
        String uid = uid("CLDB");
        server.addDevice(user, uid, "Baby room", 15);
        server.addCloudFile(uid, "rec.wav", new byte[1600], 5);
        MessageFragment messages = openMessages();
        messages.getView().findViewById(R.id.tv_cloud).performClick();
        waitFor(() -> cloudPage(messages) != null && texts(cloudPage(messages).getView()).contains("Baby room"));
        CloudInfoFragment page = cloudPage(messages);
        ((RecyclerView) page.getView().findViewById(R.id.recyclerView)).getChildAt(0).performLongClick();
        confirmDelete();
        // page was kept from before the delete, so its view is polled directly until the row is
        // gone.
        waitFor(() -> !texts(page.getView()).contains("Baby room"));
    }

    static View findById(View view, int id) {
        // Only a visible view counts; a hidden match is passed over but its children are still
        // searched, and the visibility of its ancestors is not checked.
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findById(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void albumPhotoOpensInTheImageViewer() throws Exception {
        StandIns.signIn("album1", "secret123");
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
        // The name is built from the uid, today's date in US-locale digits and a fixed 10_00_00
        // time, and the photo is written as an 8 by 8 PNG into the app's external Album folder.
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Album"), uid("ALBM") + "_" + day + "_10_00_00.png");
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(photo));
        MessageFragment messages = openMessages();
        messages.getView().findViewById(R.id.tv_album).performClick();
        Fragment[] album = new Fragment[1];
        // Waits until an album page has laid out a visible item_layout; if more than one fragment
        // matches, the last one is kept.
        waitFor(() -> {
            for (Fragment f : messages.getChildFragmentManager().getFragments()) {
                if (f instanceof LocalAlbumFragment && f.getView() != null && findById(f.getView(), R.id.item_layout) != null) album[0] = f;
            }
            return album[0] != null;
        });
        findById(album[0].getView(), R.id.item_layout).performClick();
        Intent open = shadowOf(messages.getActivity()).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(photo.getPath(), open.getStringExtra("EXTRA_PATH"));
        // Building ImageActivity from the intent checks that the viewer sets up with that path
        // without throwing.
        Robolectric.buildActivity(ImageActivity.class, open).setup();
    }
}
