package com.dralebex.dralebex;

import static com.dralebex.dralebex.DeviceSteps.lastToast;
import static com.dralebex.dralebex.DeviceSteps.waitFor;
import static com.dralebex.dralebex.LiveControlTest.read;
import static com.dralebex.dralebex.LiveTalkTest.tapRow;
import static com.dralebex.dralebex.LiveViewTest.openLive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import app.model.ControlButton;

import com.dralebex.dralebex.view.LiveViewActivity;
import com.dralebex.dralebex.view.LoginActivity;
import com.dralebex.dralebex.view.TransferActivity;
import com.renvovio.api.IVIEWSAVAPIs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void callIsHandedToAFriendWhoSharesTheDevice() throws Exception {
        String uid = "TRFUID00000000000001";
        long friend = StandIns.server().addUser("friend1", "friend1@mail.example", "secret123");
        ActivityController<LiveViewActivity> controller = openLive("owner1", uid, 1);
        LiveViewActivity live = controller.get();
        // This share gives the owner exactly one friend on the device, which is what the later
        // wait for a list count of 1 relies on.
        StandIns.server().addShare(LoginActivity.getLoginId(), uid, friend);

        List<ControlButton> items = ReflectionHelpers.getField(live, "buttonVos");
        // Scans the live view's private button list for the transfer control, type 1; with several
        // such buttons the last one wins, and with none the index stays -1.
        int transfer = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getType() == 1) {
                transfer = i;
            }
        }
        tapRow(live.findViewById(R.id.rv_bottom), transfer);
        Intent[] started = {null};
        // The page may be started after work off the main thread, so started intents are polled
        // until one names TransferActivity; each poll consumes the intent it reads, and any other
        // intent is dropped.
        waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(live).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null
                    && TransferActivity.class.getName().equals(next.intent.getComponent().getClassName())) {
                started[0] = next.intent;
            }
            return started[0] != null;
        });
        Intent next = started[0];

        ActivityController<TransferActivity> page = Robolectric.buildActivity(TransferActivity.class, next).setup();
        TransferActivity transferPage = page.get();
        transferPage.findViewById(R.id.btnTransfer).performClick();
        // Pressing transfer before a friend is chosen must only raise the select-friend toast.
        assertEquals(transferPage.getString(R.string.select_friend_tip), lastToast());

        ListView friends = transferPage.findViewById(R.id.lvFriends);
        waitFor(() -> friends.getAdapter().getCount() == 1);
        friends.performItemClick(friends.getAdapter().getView(0, null, friends), 0, 0);
        transferPage.findViewById(R.id.btnTransfer).performClick();
        waitFor(() -> transferPage.isFinishing());
        assertEquals(transferPage.getString(R.string.transfer_success), lastToast());
        assertEquals(Activity.RESULT_OK, shadowOf(transferPage).getResultCode());

        // Robolectric does not route the page's result back by itself, so it is handed to the live
        // view as the answer to the very intent it started.
        shadowOf(live).receiveResult(next, Activity.RESULT_OK, null);
        IVIEWSAVAPIs.Device device = IVIEWSAVAPIs.device(uid);
        // The device records a wrapped 1000 command under its inner number, so this shows that the
        // OK result made the live view send 210 through the wrapper.
        assertTrue(read(device, () -> device.received.contains(210)));
        assertTrue(live.isFinishing());
        // Both activities go through pause, stop and destroy in that order, so none is left
        // running after the test.
        page.pause().stop().destroy();
        controller.pause().stop().destroy();
    }
}
