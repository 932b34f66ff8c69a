/*
 * Tests the cloud audio screen for one device. StorageActivity shows the list fragment with the
 * device's cloud files when the server holds an active plan for it, and a purchase web page when
 * it does not. openPlanForTest writes a plan straight into the server's private plans map, so a
 * test can set up a paid device without placing an order. Screens opened through DeviceSteps.open
 * are closed after each test. Fragments are found by their simple class name used as a tag.
 */
package com.dralebex.dralebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dralebex.dralebex.fragment.CloudListFragment;
import com.dralebex.dralebex.fragment.PayPalFragment;
import com.dralebex.dralebex.view.StorageActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

import vendor.VendorServer;

/** A device's cloud audio list behind the membership check. */
@RunWith(RobolectricTestRunner.class)
public class CloudAudioTest {
    /**
     * Taken anew in setUp; tests add devices, files and plans to it.
     */
    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIns.server();
    }

    @org.junit.After
    public void closeActivities() {
        // Closes the screens opened through DeviceSteps.open so they do not carry over into the
        // next test.
        DeviceSteps.closeOpened();
    }

    /** Test code only: opens a 30-day cloud plan for the device on the server stand-in, as a paid order would. */
    @SuppressWarnings("unchecked")
    static void openPlanForTest(VendorServer server, String uid) throws Exception {
        // Reflection reaches the private plans map, which is keyed by device uid.
        Field field = VendorServer.class.getDeclaredField("plans");
        field.setAccessible(true);
        // Times are in seconds: opened one day ago and due in 30 days, so the plan is current
        // while the test runs.
        long now = System.currentTimeMillis() / 1000;
        JsonObject plan = new JsonObject();
        plan.addProperty("uuid", uid);
        plan.addProperty("open_time", now - 86400);
        plan.addProperty("due_date", now + 30 * 86400);
        plan.addProperty("cycle_time", 30);
        plan.addProperty("status", 1);
        synchronized (server) {
            ((Map<String, JsonObject>) field.get(server)).put(uid, plan);
        }
    }

    private StorageActivity storage(String uid) {
        // Opens StorageActivity for one device by uid through DeviceSteps.open, which the After
        // method later closes.
        return DeviceSteps.open(StorageActivity.class, new Intent(App.getInstance(), StorageActivity.class).putExtra("uid", uid));
    }

    private static Fragment shown(StorageActivity activity, Class<?> type) {
        // Depends on the activity adding each fragment with its simple class name as the tag;
        // returns null while the fragment is not added.
        return activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    @Test
    public void memberSeesTheDevicesCloudRecordings() throws Exception {
        long me = SdCardAudioTest.signIn("cloudmember");
        String uid = SdCardAudioTest.uid();
        server.addDevice(me, uid, "Recorder", 15);
        openPlanForTest(server, uid);
        server.addCloudFile(uid, "morning.wav", new byte[400], 12);

        StorageActivity activity = storage(uid);
        // Waits until the list fragment exists and its list reports more than one item.
        SdCardAudioTest.waitUntil(() -> shown(activity, CloudListFragment.class) != null
                && ((RecyclerView) shown(activity, CloudListFragment.class).getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 1);
        android.view.View view = shown(activity, CloudListFragment.class).getView();
        // The plan's 30-day cycle must show in the count text.
        assertTrue(((TextView) view.findViewById(R.id.tvCount)).getText().toString().contains("30"));
        RecyclerView list = view.findViewById(R.id.recyclerView);
        // Lays out the list so that getChildAt(0) returns the first row's view.
        SdCardAudioTest.layOut(list);
        assertEquals("morning.wav", ((TextView) list.getChildAt(0).findViewById(R.id.titleView)).getText().toString());
    }

    @Test
    public void unpaidDeviceShowsThePurchasePage() throws Exception {
        long me = SdCardAudioTest.signIn("cloudfree");
        String uid = SdCardAudioTest.uid();
        server.addDevice(me, uid, "Recorder", 15);
        // The file is on the server, but without a plan the list must not appear.
        server.addCloudFile(uid, "secret.wav", new byte[400], 12);

        StorageActivity activity = storage(uid);
        SdCardAudioTest.waitUntil(() -> shown(activity, PayPalFragment.class) != null && shown(activity, PayPalFragment.class).getView() != null);
        // The list fragment is never added for an unpaid device.
        assertEquals(null, shown(activity, CloudListFragment.class));
        WebView page = shown(activity, PayPalFragment.class).getView().findViewById(R.id.paypal_web);
        String url = shadowOf(page).getLastLoadedUrl();
        // The page URL must name the device uid and carry a token after it.
        assertTrue(url, url.startsWith(System.getProperty("dralebex.host") + "/paypal/index.html?type=1&uid=" + uid + "&token="));
    }
}
