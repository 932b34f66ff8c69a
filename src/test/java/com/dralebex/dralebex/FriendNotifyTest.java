package com.dralebex.dralebex;

import static com.dralebex.dralebex.DeviceSteps.waitFor;
import static com.dralebex.dralebex.FriendsTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dralebex.dralebex.view.FriendsActivity;
import com.dralebex.dralebex.view.FriendsDialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** J45: a friend request pushed while the phone reports no network is shown as the in-app popup. */
@RunWith(RobolectricTestRunner.class)
public class FriendNotifyTest {
    @Before
    public void setUp() throws Exception {
        CallRingingTest.prepare();
    }

    @Test
    public void friendRequestWithoutNetworkShowsThePopupThatOpensTheFriends() throws Exception {
        long me = CallRingingTest.startWithPush("fnote1");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        FriendsTest.User hal = new FriendsTest.User("fnhal");
        call(hal.token, "POST", "v1/api/add/share/friend", "{\"suid\":" + me + "}");
        Intent[] popup = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && FriendsDialogActivity.class.getName().equals(next.getComponent().getClassName())) {
                popup[0] = next;
            }
            return popup[0] != null;
        });
        FriendsDialogActivity dialog = Robolectric.buildActivity(FriendsDialogActivity.class, popup[0]).setup().get();
        dialog.findViewById(R.id.btnConfirm).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(FriendsActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dialog.isFinishing());
    }
}
