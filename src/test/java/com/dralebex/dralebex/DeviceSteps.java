package com.dralebex.dralebex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dralebex.dralebex.view.LoginActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Test steps shared by the device tests (J11..J25). */
final class DeviceSteps {
    private DeviceSteps() {
    }

    /**
     * A new signed-in user. LoginActivity keeps the prefs it read and the login in statics, which outlive the
     * test's Application under Robolectric: both are dropped, so the app reads this test's session.
     */
    static long signIn(String name) throws Exception {
        long id = StandIns.signIn(name + System.nanoTime(), "secret123");
        for (String cached : new String[]{"preferences", "loginResponseVo"}) {
            Field field = LoginActivity.class.getDeclaredField(cached);
            field.setAccessible(true);
            field.set(null, null);
        }
        App.deviceList.clear();
        return id;
    }

    /** A new uid of 20 letters and digits. */
    static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 20).toUpperCase();
    }

    /** Runs the main looper until the condition holds; replies come from the stand-ins on other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            Thread.sleep(10);
        }
    }

    /** The last broadcast of the action the app sent (ApiManager hands every reply on so), or null. */
    static Intent reply(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }
}
