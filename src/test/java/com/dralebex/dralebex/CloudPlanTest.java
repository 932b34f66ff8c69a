/*
 * Robolectric tests that drive the cloud storage screen of Storage2Activity against the
 * VendorServer from StandIns.server(). Each test signs in a fresh user and registers two type-15
 * devices. It gives only the first device a plan through CloudAudioTest.openPlanForTest, then
 * opens the storage screen for that device and polls until the plan list shows both rows. One test
 * buys a plan for the device without one: it follows ContinuePayActivity, fetches the loaded page
 * over HTTP and reports an unfinished payment through the page's JavaScript interface. The other
 * moves the plan through AuthorityTransferActivity. Both finish by reading VendorServer's private
 * plans map by reflection, holding the server's monitor.
 */
package com.dralebex.dralebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralebex.dralebex.fragment.CloudAudioFragment;
import com.dralebex.dralebex.view.AuthorityTransferActivity;
import com.dralebex.dralebex.view.ContinuePayActivity;
import com.dralebex.dralebex.view.OrderActivity;
import com.dralebex.dralebex.view.Storage2Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import vendor.VendorServer;

/** The cloud plans of my devices, and buying one through the PayPal page, which stays unpaid. */
@RunWith(RobolectricTestRunner.class)
public class CloudPlanTest {
    /**
     * Fetched again before every test in setUp rather than once per class.
     */
    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIns.server();
    }

    @org.junit.After
    public void closeActivities() {
        // JUnit runs @After methods even when the test failed, so opened activities are closed
        // after every outcome.
        DeviceSteps.closeOpened();
    }

    /**
     * Returns null until the fragment is attached under its simple class name as tag and has a
     * view. Callers poll this inside waitUntil, so null means "not ready yet" rather than a
     * failure.
     */
    private static RecyclerView plans(Storage2Activity activity) {
        CloudAudioFragment fragment = (CloudAudioFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(CloudAudioFragment.class.getSimpleName());
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(R.id.recyclerView);
    }

    /**
     * Looks up a row by its title text across the whole adapter, not only the rows currently on
     * screen.
     */
    private static View row(RecyclerView list, String name) {
        SdCardAudioTest.layOut(list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition gives null for positions without a laid-out holder.
            // Scrolling and laying out again before each lookup makes position i's holder exist;
            // without it, the .itemView below would throw.
            list.scrollToPosition(i);
            SdCardAudioTest.layOut(list);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // The match is exact and case-sensitive on the title TextView. The first matching
            // position wins.
            if (name.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                return row;
            }
        }
        // Reached only when no position's title matches, and the message names the row that was
        // wanted.
        throw new AssertionError("no row " + name);
    }

    @Test
    public void buyingAPlanOpensThePayPalPageAndStaysUnpaid() throws Exception {
        long me = SdCardAudioTest.signIn("planbuyer");
        String paid = SdCardAudioTest.uid();
        String free = SdCardAudioTest.uid();
        server.addDevice(me, paid, "Kitchen", 15);
        server.addDevice(me, free, "Garage", 15);
        // Only "paid" gets a plan, so Kitchen is expected to show button_active and Garage
        // button_inactive.
        CloudAudioTest.openPlanForTest(server, paid);

        Intent start = new Intent(App.getInstance(), Storage2Activity.class).putExtra("uid", paid).putExtra("fragment_type", "cloudStorage");
        Storage2Activity activity = DeviceSteps.open(Storage2Activity.class, start);
        // The count of 2 means one row per device of this user, so the list is fully loaded before
        // any row is read.
        SdCardAudioTest.waitUntil(() -> plans(activity) != null && plans(activity).getAdapter().getItemCount() == 2);
        // The root view is captured once so the confirm button, which appears only after the row
        // is clicked, can be searched for from the top of the hierarchy.
        View fragmentView = plans(activity).getRootView();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.transferButton).getVisibility());
        RecyclerView list = plans(activity);
        assertEquals(activity.getString(R.string.button_active), ((TextView) row(list, "Kitchen").findViewById(R.id.value)).getText().toString());
        assertEquals(activity.getString(R.string.button_inactive), ((TextView) row(list, "Garage").findViewById(R.id.value)).getText().toString());

        // Tapping the status value of the inactive row starts the purchase. Confirming must start
        // ContinuePayActivity with type 1 for the device that had no plan.
        row(list, "Garage").findViewById(R.id.value).performClick();
        SdCardAudioTest.waitUntil(() -> fragmentView.findViewById(R.id.confirmButton) != null);
        fragmentView.findViewById(R.id.confirmButton).performClick();
        Intent pay = SdCardAudioTest.started(activity, ContinuePayActivity.class);
        assertEquals(1, pay.getIntExtra("type", -1));
        assertEquals(free, pay.getStringExtra("uid"));

        ContinuePayActivity payActivity = DeviceSteps.open(ContinuePayActivity.class, pay);
        // The page's WebView is located by a depth-first search from the window's decor view.
        WebView page = findWebView((ViewGroup) payActivity.getWindow().getDecorView());
        String url = shadowOf(page).getLastLoadedUrl();
        // The host comes from the system property dralebex.host. startsWith lets further query
        // parameters follow the uid.
        assertTrue(url, url.startsWith(System.getProperty("dralebex.host") + "/paypal/index.html?type=1&uid=" + free));
        String html;
        // The page is fetched over real HTTP so the body the server serves for this URL can be
        // checked for "unpaid".
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            html = out.toString(StandardCharsets.UTF_8.name());
        }
        assertTrue(html, html.contains("unpaid"));

        // The page's PayPal button answers through the bridge as the stand-in page's script does.
        Object bridge = shadowOf(page).getJavascriptInterface("NativeBridge");
        // The handler is invoked by reflection with three string arguments: handler name, a JSON
        // message and the callback id "cb1". setAccessible lets the call succeed even when the
        // interface class is not public.
        java.lang.reflect.Method call = bridge.getClass().getMethod("callHandler", String.class, String.class, String.class);
        call.setAccessible(true);
        call.invoke(bridge, "webNativeCallback", "{\"message\":\"payment not completed\"}", "cb1");
        // A payment failure must show pay_fail, leave the pay screen open and start no
        // OrderActivity.
        SdCardAudioTest.waitUntil(() -> payActivity.getString(R.string.pay_fail).equals(DeviceSteps.lastToast()));
        assertTrue(!payActivity.isFinishing());
        Intent order = shadowOf(payActivity).getNextStartedActivity();
        // An intent without a component compares as the empty string, so it also counts as "not
        // OrderActivity".
        assertTrue(order == null || !OrderActivity.class.getName().equals(order.getComponent() == null ? "" : order.getComponent().getClassName()));
        // plans is a private field of VendorServer. Synchronizing on the server takes the same
        // monitor its synchronized methods use while the map is read.
        java.lang.reflect.Field plans = VendorServer.class.getDeclaredField("plans");
        plans.setAccessible(true);
        synchronized (server) {
            // No entry for the unpaid device means the failed payment created no plan.
            assertNull(((java.util.Map<?, ?>) plans.get(server)).get(free));
        }
    }

    @Test
    public void planMovesToAnInactiveDevice() throws Exception {
        long me = SdCardAudioTest.signIn("planmover");
        String paid = SdCardAudioTest.uid();
        String free = SdCardAudioTest.uid();
        server.addDevice(me, paid, "Attic", 15);
        server.addDevice(me, free, "Cellar", 15);
        CloudAudioTest.openPlanForTest(server, paid);

        Intent start = new Intent(App.getInstance(), Storage2Activity.class).putExtra("uid", paid).putExtra("fragment_type", "cloudStorage");
        Storage2Activity activity = DeviceSteps.open(Storage2Activity.class, start);
        SdCardAudioTest.waitUntil(() -> plans(activity) != null && plans(activity).getAdapter().getItemCount() == 2);
        // The transfer button, checked visible in the other test, opens AuthorityTransferActivity.
        activity.findViewById(R.id.transferButton).performClick();
        Intent transfer = SdCardAudioTest.started(activity, AuthorityTransferActivity.class);

        AuthorityTransferActivity page = DeviceSteps.open(AuthorityTransferActivity.class, transfer);
        // The source must be the device holding the plan (Attic) and the target the one without
        // (Cellar).
        pick(page, R.id.content_left_title, "Attic");
        pick(page, R.id.content_right_title, "Cellar");
        assertEquals(View.VISIBLE, page.findViewById(R.id.content_left).getVisibility());
        // content_left confirms the transfer. The page must finish with RESULT_OK.
        page.findViewById(R.id.content_left).performClick();
        SdCardAudioTest.waitUntil(page::isFinishing);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(page).getResultCode());
        java.lang.reflect.Field plans = VendorServer.class.getDeclaredField("plans");
        plans.setAccessible(true);
        synchronized (server) {
            java.util.Map<?, ?> map = (java.util.Map<?, ?>) plans.get(server);
            // After the move the key for the old device is gone and the new device has an entry.
            assertNull(map.get(paid));
            assertTrue(map.containsKey(free));
        }
    }

    /** Opens the source or target list of the transfer page and taps the device. */
    private static void pick(AuthorityTransferActivity page, int side, String name) throws Exception {
        // The click opens a popup that is kept in the private field popupWindow, read here by
        // reflection.
        page.findViewById(side).performClick();
        java.lang.reflect.Field field = AuthorityTransferActivity.class.getDeclaredField("popupWindow");
        field.setAccessible(true);
        android.widget.PopupWindow popup = (android.widget.PopupWindow) field.get(page);
        RecyclerView choices = popup.getContentView().findViewById(R.id.pop_list);
        SdCardAudioTest.layOut(choices);
        // Walks only the laid-out child views, not adapter positions, so a choice must fit on
        // screen after one layout pass to be found.
        for (int i = 0; i < choices.getChildCount(); i++) {
            View row = choices.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.titleView)).getText().toString())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no choice " + name);
    }

    /**
     * Depth-first in child order. Returns the first WebView met, or null if the tree holds none.
     */
    private static WebView findWebView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof WebView) {
                return (WebView) child;
            }
            if (child instanceof ViewGroup) {
                WebView found = findWebView((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
