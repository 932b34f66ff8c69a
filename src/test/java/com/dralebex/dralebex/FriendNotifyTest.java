/*
 * Checks both ways a pushed friend request reaches the user, with the requests made by other
 * users' sessions through FriendsTest.call. After CallRingingTest.startWithPush signs in and
 * starts push, a request from one user must post a notification titled with that user's name. Once
 * the active network is set to none, a second request must start FriendsDialogActivity instead of
 * notifying. The test then confirms that popup and expects it to open FriendsActivity and finish
 * itself.
 */
package com.dralebex.dralebex;

import static com.dralebex.dralebex.DeviceSteps.waitFor;
import static com.dralebex.dralebex.FriendsTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.dralebex.dralebex.view.FriendsActivity;
import com.dralebex.dralebex.view.FriendsDialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A friend request pushed is a notification titled with the sender's name, or the in-app popup without network. */
@RunWith(RobolectricTestRunner.class)
public class FriendNotifyTest {
    @Before
    public void setUp() throws Exception {
        // Each test starts from CallRingingTest.prepare, the same setup the call-ringing tests
        // use.
        CallRingingTest.prepare();
    }

    @Test
    public void friendRequestShowsTheSenderAsNotificationOrWithoutNetworkAsThePopup() throws Exception {
        long me = CallRingingTest.startWithPush("fnote1");
        Application app = RuntimeEnvironment.getApplication();
        FriendsTest.User kim = new FriendsTest.User("fnkim");
        // The request goes to the signed-in user: the body names the receiver's id as suid, e.g.
        // {"suid":42}.
        call(kim.token, "POST", "v1/api/add/share/friend", "{\"suid\":" + me + "}");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The push arrives on another thread, so waitFor keeps running the main looper until
        // something is posted.
        waitFor(() -> shadowOf(nm).getAllNotifications().size() > 0);
        // Reads the first notification posted; its title must be kim's generated name.
        assertEquals(kim.name, shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // A null active network makes the app see no connection, so the next pushed request takes
        // the popup path.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        FriendsTest.User hal = new FriendsTest.User("fnhal");
        call(hal.token, "POST", "v1/api/add/share/friend", "{\"suid\":" + me + "}");
        // A one-element array lets the lambda below store the intent it finds, since it can only
        // capture effectively final locals.
        Intent[] popup = new Intent[1];
        waitFor(() -> {
            // getNextStartedActivity removes each intent it returns, so any other started activity
            // is used up and skipped while the search goes on.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && FriendsDialogActivity.class.getName().equals(next.getComponent().getClassName())) {
                popup[0] = next;
            }
            return popup[0] != null;
        });
        FriendsDialogActivity dialog = Robolectric.buildActivity(FriendsDialogActivity.class, popup[0]).setup().get();
        // startsWith, because the dialog text begins with the sender's name and continues with
        // more text.
        assertTrue(((TextView) dialog.findViewById(R.id.tvDialogContent)).getText().toString().startsWith(hal.name));
        dialog.findViewById(R.id.btnConfirm).performClick();
        // Runs the work the confirm tap posted before the started activity and finishing state are
        // checked.
        ShadowLooper.idleMainLooper();
        assertEquals(FriendsActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dialog.isFinishing());
    }
}
