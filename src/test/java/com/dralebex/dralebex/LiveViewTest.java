/*
 * Exercises opening a camera's live page and provides the helpers other test classes use to get
 * there. openFromDeviceList signs a user in through StandIns, adds a device to the server, opens
 * MainActivity, waits for the device's row and taps it, then returns the Intent the app started.
 * openLive starts LiveViewActivity from that Intent and waits until the page has stopped loading.
 * screen lays a view out at 640 by 360 and returns Robolectric's description of what it drew,
 * which the tests use to check that a camera frame reached the image view.
 */
package com.dralebex.dralebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dralebex.dralebex.view.LiveViewActivity;
import com.dralebex.dralebex.view.LiveViewPortraitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    /** DeviceSteps.waitFor, under the name LiveRecordTest and LiveControlTest call. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        DeviceSteps.waitFor(condition);
    }

    /** What the view draws (legacy graphics: the description of the bitmaps drawn). */
    static String screen(View view) {
        // Measuring and laying out gives the view a real size; a view that was never laid out has
        // zero size and draws nothing.
        view.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 640, 360);
        Bitmap shot = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        // Under Robolectric's legacy graphics, the bitmap keeps a text description of what was
        // drawn into it rather than pixels, and callers look for "Bitmap for" in that text to see
        // that an image was drawn.
        view.draw(new Canvas(shot));
        return shadowOf(shot).getDescription();
    }

    /** Signs in, adds the device, and opens it from the device list as a user would; returns the page started. */
    static Intent openFromDeviceList(String user, String uid, int type) throws Exception {
        // signIn returns the new user's id, which addDevice needs in order to attach the device
        // named Porch to that account.
        long id = StandIns.signIn(user, "secret123");
        DeviceSteps.dropCachedSession();
        StandIns.server().addDevice(id, uid, "Porch", type);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.rv_device);
        // A one-element array lets the lambda, which may capture only effectively final locals,
        // hand the found position out; if the uid appears more than once, the last index wins.
        int[] position = {-1};
        waitFor(() -> {
            for (int i = 0; i < App.deviceList.size(); i++) {
                if (uid.equals(App.deviceList.get(i).getUid())) {
                    position[0] = i;
                }
            }
            // The list is measured again on every poll because the device list fills
            // asynchronously and the recycler binds holders only during layout.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return position[0] >= 0 && list.findViewHolderForAdapterPosition(position[0]) != null;
        });
        View row = list.findViewHolderForAdapterPosition(position[0]).itemView;
        View item = row.findViewById(R.id.item_device);
        (item != null ? item : row.findViewById(R.id.container_share_device)).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue; the caller gets it back
        // so that it can start the live page itself.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    /** Opens the landscape live page of a new device from the device list and waits for its first frame. */
    static ActivityController<LiveViewActivity> openLive(String user, String uid, int type) throws Exception {
        Intent next = openFromDeviceList(user, uid, type);
        ActivityController<LiveViewActivity> controller = Robolectric.buildActivity(LiveViewActivity.class, next).setup();
        LiveViewActivity live = controller.get();
        // The first frame counts as shown once both the loading spinner and the play button are
        // gone.
        waitFor(() -> live.findViewById(R.id.pbLoading).getVisibility() == View.GONE
                && live.findViewById(R.id.btnPlay).getVisibility() == View.GONE);
        return controller;
    }

    @Test
    public void liveViewShowsTheCameraFrames() throws Exception {
        Intent next = openFromDeviceList("live1", "LIVEUID0000000000001", 1);
        // Device type 1 leads to the landscape page here, while the next test's type 13 leads to
        // the portrait page.
        assertEquals(LiveViewActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<LiveViewActivity> controller = Robolectric.buildActivity(LiveViewActivity.class, next).setup();
        LiveViewActivity live = controller.get();
        waitFor(() -> live.findViewById(R.id.pbLoading).getVisibility() == View.GONE
                && live.findViewById(R.id.btnPlay).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, live.findViewById(R.id.iv_live).getVisibility());
        assertTrue(screen(live.findViewById(R.id.iv_live)).contains("Bitmap for"));
        controller.pause().stop().destroy();
    }

    @Test
    public void portraitLiveViewShowsTheCameraFrames() throws Exception {
        Intent next = openFromDeviceList("live2", "LIVEUID0000000000002", 13);
        assertEquals(LiveViewPortraitActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<LiveViewPortraitActivity> controller = Robolectric.buildActivity(LiveViewPortraitActivity.class, next).setup();
        LiveViewPortraitActivity live = controller.get();
        waitFor(() -> live.findViewById(R.id.pbLoading).getVisibility() == View.GONE
                && live.findViewById(R.id.btnPlay).getVisibility() == View.GONE);
        assertTrue(screen(live.findViewById(R.id.iv_live)).contains("Bitmap for"));
        controller.pause().stop().destroy();
    }
}
