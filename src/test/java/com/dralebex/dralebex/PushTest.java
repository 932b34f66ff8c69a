/*
 * Checks the push path from start to finish. The main screen of a signed-in user asks for
 * SSLPushService, the test runs that service by hand, and it waits until the server ties the
 * service's token to the user. An event added for the user's device must then post a notification
 * whose tap intent opens MainActivity on its second page.
 */
package com.dralebex.dralebex;

import static com.dralebex.dralebex.DeviceSteps.waitFor;
import static com.dralebex.dralebex.MessagesTest.uid;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.media.PushTokenManager;

import com.dralebex.dralebex.view.LoginActivity;
import com.renvovio.libpush.api.SSLPushService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vendor.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIns.server();
        // Resets the shared token manager so that each test starts with no reported token.
        PushTokenManager.getInstance().reset();
    }

    /** Starts the main screen of a signed-in user and the push service it asks for; waits until its push token is reported. */
    private long startWithPush(String user) throws Exception {
        long id = StandIns.signIn(user, "secret123");
        LoginActivity.getLoginResponseVo();
        Robolectric.buildActivity(MainActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric only records the start request; the service is created and given a start
        // command explicitly two lines below.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SSLPushService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(SSLPushService.class, service).create().startCommand(0, 1);
        // Both conditions must hold: the token is non-empty, and the server maps that token to
        // this user's id.
        waitFor(() -> !SSLPushService.getToken().isEmpty() && server.pushUser(SSLPushService.getToken()) == id);
        return id;
    }

    @Test
    public void pushTokenIsReportedAndAnAlarmNotificationOpensTheMessages() throws Exception {
        long user = startWithPush("push1");
        String uid = uid("PSHA");
        server.addDevice(user, uid, "Garden", 1);
        server.addEvent(uid, "2", "", "");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getAllNotifications().size() > 0);
        // The saved intent inside the notification's PendingIntent is what a tap would send.
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // Rebuilding MainActivity from the tap intent must select view pager index 1.
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
    }
}
