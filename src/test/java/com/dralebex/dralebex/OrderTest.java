/*
 * Exercises the order screens reached from the Mine tab against the server from StandIns. Each
 * test first creates an unpaid order by fetching the payment page over HTTP for a newly added
 * device, then opens OrderActivity through MainActivity and waits for a row. One test taps the row
 * into OrderDetailsActivity twice, once to start a repayment and once to close the order, then
 * refreshes the list by pausing and resuming. The other swipes the row, confirms deletion and
 * checks that a new OrderActivity still lists nothing.
 */
package com.dralebex.dralebex;

import static com.dralebex.dralebex.DeviceSteps.lastToast;
import static com.dralebex.dralebex.DeviceSteps.waitFor;
import static com.dralebex.dralebex.MineTest.started;
import static com.dralebex.dralebex.MineTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralebex.dralebex.view.OrderActivity;
import com.dralebex.dralebex.view.OrderDetailsActivity;
import com.dralebex.dralebex.view.RePayActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;

import vendor.VendorServer;

/** My orders from the Mine tab: list, details, close, pay again (stays unpaid), delete. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIns.server();
    }

    /** An unpaid order, as opening the payment page for a device of the user makes one. */
    private void order(long userId, String uid) throws Exception {
        // The device is registered under userId first, so that the page request for its uid comes
        // from the device's owner.
        server.addDevice(userId, uid, "Door", 1);
        HttpURLConnection page = (HttpURLConnection) new URL(System.getProperty("dralebex.host")
                + "/paypal/index.html?token=" + token() + "&uid=" + uid + "&type=1").openConnection();
        // Only a 200 from the page counts as the order being made; any other code fails here
        // rather than later at an empty list.
        assertEquals(200, page.getResponseCode());
    }

    private static RecyclerView list(OrderActivity orders) {
        return orders.findViewById(R.id.refresh_recycler_view);
    }

    private static String state(OrderActivity orders) {
        // Reads the first visible child, so it needs at least one laid-out row; with none,
        // getChildAt(0) returns null and this throws.
        return ((TextView) list(orders).getChildAt(0).findViewById(R.id.tvState)).getText().toString();
    }

    /**
     * Sends one DOWN and one UP 50 ms apart at height y; equal from and to x make a tap, different
     * ones make a horizontal drag.
     */
    private static void touch(RecyclerView list, float fromX, float toX, float y) {
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private static ActivityController<OrderActivity> openOrders(MainActivity main) throws Exception {
        main.findViewById(R.id.lt_mine).performClick();
        waitFor(() -> main.findViewById(R.id.lt_mine_orders) != null);
        main.findViewById(R.id.lt_mine_orders).performClick();
        // The click only records an intent; building the activity from that intent is what runs
        // OrderActivity, and setup carries it through to resumed.
        ActivityController<OrderActivity> controller = Robolectric.buildActivity(OrderActivity.class, started(main, OrderActivity.class)).setup();
        waitFor(() -> list(controller.get()).getChildCount() > 0);
        return controller;
    }

    @Test
    public void orderIsClosedAndRepaidButStaysUnpaid() throws Exception {
        MainActivity main = MineTest.main("buyer");
        order(App.getInstance().getUserAccount().getUserId(), "ORDERUID000000000001");
        ActivityController<OrderActivity> controller = openOrders(main);
        OrderActivity orders = controller.get();
        // A fresh order shows the state text behind this raw id, and the same text is compared
        // after closing to see the state change.
        assertEquals(orders.getString(2131755520), state(orders));
        RecyclerView rows = list(orders);
        View row = rows.getChildAt(0);
        // One pixel below the row's top lands inside the first row.
        touch(rows, 10, 10, row.getTop() + 1);
        Intent details = started(orders, OrderDetailsActivity.class);

        OrderDetailsActivity repay = Robolectric.buildActivity(OrderDetailsActivity.class, details).setup().get();
        repay.findViewById(R.id.tv_repay).performClick();
        waitFor(repay::isFinishing);
        Intent pay = started(repay, RePayActivity.class);
        assertTrue(pay.getStringExtra("url"), pay.getStringExtra("url").contains("/paypal/index.html?out_trade_no="));

        // A second details screen is built from the same intent, because the first one finished
        // after the repay click.
        OrderDetailsActivity close = Robolectric.buildActivity(OrderDetailsActivity.class, details).setup().get();
        close.findViewById(R.id.tv_closeOrder).performClick();
        // Clicking btn_cancel in the latest dialog is what leads on to the close-success toast
        // checked below.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        waitFor(close::isFinishing);
        assertEquals(close.getString(R.string.close_successfully), lastToast());
        // Pausing and resuming the list makes it show the new state without the activity being
        // rebuilt; the wait below relies on this.
        controller.pause().resume();
        waitFor(() -> !orders.getString(2131755520).equals(state(orders)));
        assertEquals(orders.getString(R.string.mt_topup_failed), state(orders));
        touch(rows, 10, 10, rows.getChildAt(0).getTop() + 1);
        OrderDetailsActivity closed = Robolectric.buildActivity(OrderDetailsActivity.class, started(orders, OrderDetailsActivity.class)).setup().get();
        // isShown is false for a view that is hidden itself or sits inside a hidden parent, so
        // neither action may be visible on the closed order.
        assertFalse(closed.findViewById(R.id.tv_repay).isShown() || closed.findViewById(R.id.tv_closeOrder).isShown());
    }

    @Test
    public void swipedOrderIsDeleted() throws Exception {
        MainActivity main = MineTest.main("tidy");
        order(App.getInstance().getUserAccount().getUserId(), "ORDERUID000000000002");
        ActivityController<OrderActivity> controller = openOrders(main);
        RecyclerView rows = list(controller.get());
        float y = rows.getChildAt(0).getTop() + 1;
        // A drag from near the right edge to x=10 swipes the row, and the tap at x=20 that follows
        // brings up the confirmation dialog.
        touch(rows, rows.getWidth() - 10, 10, y);
        touch(rows, 20, 20, y);
        // Idling the main looper runs the work the tap posted, so the dialog exists before it is
        // fetched.
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String deleted = controller.get().getString(R.string.delete_order_success);
        waitFor(() -> deleted.equals(lastToast()));
        assertEquals(0, rows.getAdapter().getItemCount());
        // A one-element array lets the anonymous receiver set the flag from inside onReceive.
        boolean[] listed = {false};
        // The receiver is registered before the new OrderActivity is built, so it cannot miss that
        // screen's list broadcast.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listed[0] = true;
            }
        }, new IntentFilter("com.dralebex.dralebex.api.ACTION_GET_ORDEL_LIST"), Context.RECEIVER_NOT_EXPORTED);
        OrderActivity again = Robolectric.buildActivity(OrderActivity.class).setup().get();
        waitFor(() -> listed[0]);
        // The count is checked only after the broadcast, so an empty list reflects the reloaded
        // orders and not just an empty adapter.
        assertEquals(0, list(again).getAdapter().getItemCount());
    }
}
