/*
 * Tests an incoming doorbell call. A signed-in user's main screen starts the push service, the
 * server raises an event for the user's device, the app opens the ringing screen, and its answer
 * button leads to a live view. prepare and the static helpers startWithPush and ring are shared
 * with CallDeclineTest, so each test runs prepare before calling ring. ring runs startWithPush
 * first, because it waits until the server links this run's push token to the user before raising
 * the event.
 */
package com.dralebex.dralebex;

import static com.dralebex.dralebex.DeviceSteps.waitFor;
import static com.dralebex.dralebex.MessagesTest.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.media.PushTokenManager;

import com.dralebex.dralebex.view.CallRingingActivity;
import com.dralebex.dralebex.view.LoginActivity;
import com.renvovio.libpush.api.SSLPushService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import vendor.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class CallRingingTest {
    /**
     * Static so that the static helpers used by other test classes can reach it; prepare sets it
     * anew.
     */
    private static VendorServer server;
    /** The main screen startWithPush started. */
    static MainActivity main;

    @Before
    public void setUp() throws Exception {
        prepare();
    }

    static void prepare() throws Exception {
        server = StandIns.server();
        // The ringing screen's hint arrows animate without end: frames then wait for the clock, as on a device
        ShadowChoreographer.setPaused(true);
        // Reset before each test so that a token from an earlier run cannot satisfy the token wait
        // in startWithPush.
        PushTokenManager.getInstance().reset();
    }

    /** Starts the main screen of a signed-in user and the push service it asks for; waits until its push token is reported. */
    static long startWithPush(String user) throws Exception {
        long id = StandIns.signIn(user, "secret123");
        LoginActivity.getLoginResponseVo();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        // The service the main screen asked to start; Robolectric only records it, so the test
        // builds the service and starts it itself.
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(SSLPushService.class, service).create().startCommand(0, 1);
        // Waits until the push service holds a token and the server maps that token to this user's
        // id.
        waitFor(() -> !SSLPushService.getToken().isEmpty() && server.pushUser(SSLPushService.getToken()) == id);
        return id;
    }

    /** A signed-in user with the push service running; a doorbell call of the device comes in and opens the ringing screen. */
    static ActivityController<CallRingingActivity> ring(String user, String uid) throws Exception {
        long id = startWithPush(user);
        Application app = RuntimeEnvironment.getApplication();
        server.addDevice(id, uid, "Door", 1);
        // An event on the user's device is what leads to the call reaching the app.
        server.addEvent(uid, "1", "", "");
        Intent[] call = new Intent[1];
        // Scans started activities until the ringing screen appears; any other screen started on
        // the way is consumed and ignored.
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && CallRingingActivity.class.getName().equals(next.getComponent().getClassName())) {
                call[0] = next;
            }
            return call[0] != null;
        });
        ActivityController<CallRingingActivity> controller = Robolectric.buildActivity(CallRingingActivity.class, call[0]).setup();
        // Moves the main looper clock 3 s past setup before the screen is returned.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return controller;
    }

    @Test
    public void answeringADoorbellCallOpensTheLiveView() throws Exception {
        String uid = uid("RNGA");
        CallRingingActivity ringing = ring("ring1", uid).get();
        assertEquals(uid, ((android.widget.TextView) ringing.findViewById(R.id.tv_uid)).getText().toString());
        ringing.findViewById(R.id.RL_answer).performClick();
        ShadowLooper.idleMainLooper();
        Intent live = shadowOf(ringing).getNextStartedActivity();
        assertTrue(live.getComponent().getClassName(), live.getComponent().getClassName().contains("LiveView"));
        // The live view receives the push info, which carries the calling device's uid.
        assertEquals(uid, ((model.PushInfo) live.getSerializableExtra("pushInfo")).getUid());
        assertTrue(ringing.isFinishing());
    }
}
