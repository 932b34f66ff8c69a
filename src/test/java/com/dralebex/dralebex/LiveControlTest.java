package com.dralebex.dralebex;

import static com.dralebex.dralebex.LiveViewTest.openLive;
import static com.dralebex.dralebex.LiveViewTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import app.api.ServerConfig;

import com.dralebex.dralebex.view.LiveViewActivity;
import com.renvovio.api.IVIEWSAVAPIs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class LiveControlTest {
    @Before
    public void setUp() throws Exception {
        StandIns.server();
        ServerConfig.initServer(RuntimeEnvironment.getApplication());
    }

    static <T> T read(IVIEWSAVAPIs.Device device, Supplier<T> value) {
        synchronized (device) {
            return value.get();
        }
    }

    /** Taps row position of the list in the popup the page opened last. */
    static void pickFromPopup(int position) throws InterruptedException {
        PopupWindow popup = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView list = popup.getContentView().findViewById(2131231384);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        View text = row.findViewById(R.id.tv_item_text);
        (text != null ? text : row).performClick();
    }

    @Test
    public void sirenNightVisionPatrolAndResolutionReachTheCamera() throws Exception {
        String uid = "CTLUID00000000000001";
        ActivityController<LiveViewActivity> controller = openLive("ctl1", uid, 4);
        LiveViewActivity live = controller.get();
        IVIEWSAVAPIs.Device device = IVIEWSAVAPIs.device(uid);

        live.findViewById(R.id.btn_alarm).performClick();
        waitFor(() -> read(device, () -> device.received.contains(144)));

        waitFor(() -> live.findViewById(R.id.lt_ir).getVisibility() == View.VISIBLE);
        live.findViewById(R.id.btn_ir).performClick();
        pickFromPopup(2);
        waitFor(() -> read(device, () -> device.irMode) == 2);

        waitFor(() -> live.findViewById(R.id.lt_rotation).getVisibility() == View.VISIBLE);
        live.findViewById(R.id.cb_rotation).performClick();
        waitFor(() -> read(device, () -> device.rotate) == 3);

        live.findViewById(R.id.tv_resolution).performClick();
        pickFromPopup(1);
        waitFor(() -> read(device, () -> device.resolution[0]) == 1);
        controller.pause().stop().destroy();
    }

    @Test
    public void unlockTellsTheResult() throws Exception {
        String uid = "CTLUID00000000000002";
        ActivityController<LiveViewActivity> controller = openLive("ctl2", uid, 2);
        LiveViewActivity live = controller.get();
        live.findViewById(R.id.btn_unlock).performClick();
        waitFor(() -> live.getString(R.string.json_UnLockSucc).equals(toastText()));

        IVIEWSAVAPIs.Device device = IVIEWSAVAPIs.device(uid);
        synchronized (device) {
            device.unlockResult = -2;
        }
        live.findViewById(R.id.btn_unlock).performClick();
        waitFor(() -> live.getString(R.string.json_PasswordError).equals(toastText()));
        controller.pause().stop().destroy();
    }

    /** The text of the latest toast (App.showToast shows it in its own view). */
    static String toastText() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        if (toast == null || toast.getView() == null) {
            return null;
        }
        return ((android.widget.TextView) toast.getView().findViewById(R.id.message)).getText().toString();
    }
}
