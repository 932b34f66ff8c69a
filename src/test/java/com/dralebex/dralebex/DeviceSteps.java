package com.dralebex.dralebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.dralebex.dralebex.view.SettingActivity;
import com.dralebex.dralebex.widget.CustomSwitchView;

import com.dralebex.dralebex.view.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test steps shared by the device tests. */
final class DeviceSteps {
    private DeviceSteps() {
    }

    /** A new signed-in user, read afresh by the app (see dropCachedSession), with no device list yet. */
    static long signIn(String name) throws Exception {
        long id = StandIns.signIn(name + System.nanoTime(), "secret123");
        dropCachedSession();
        App.deviceList.clear();
        return id;
    }

    /**
     * For a sign-in in the middle of a test: TestApp cleared LoginActivity's cached prefs and session when the app
     * started, but late work of the class's previous test may have cached them (empty) again since.
     */
    static void dropCachedSession() throws Exception {
        for (String cached : new String[]{"preferences", "loginResponseVo"}) {
            Field field = LoginActivity.class.getDeclaredField(cached);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** A new uid of 20 letters and digits. */
    static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 20).toUpperCase();
    }

    /**
     * Runs the main looper until the condition holds (15 s at most); replies come from the stand-ins on other
     * threads. The looper's clock goes on as the real one does, so the app's delayed steps and layout passes run too.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 15 s; last toast: " + lastToast());
            }
            Thread.sleep(10);
        }
    }

    /** Opens the settings of the user's only device as a tap on its row's settings button does. */
    static SettingActivity openSettings(long me, String uid, String name, int type) throws Exception {
        StandIns.server().addDevice(me, uid, name, type);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.rv_device);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(0).findViewById(type == 15 ? R.id.iv_modify : R.id.ll_left).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingActivity.class, next).setup().get();
    }

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Starts an activity that closeOpened, called after each test, takes down again. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(0, controller);
        return controller.get();
    }

    /** Pauses, stops and destroys what open started, the latest first. */
    static void closeOpened() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        opened.clear();
    }

    /** Waits for the activity the given one starts next, and starts it. */
    static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        if (!type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("started " + next.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The text of the app's last toast (App.showToast puts it in a custom view), or null. */
    static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null || toast.getView() == null ? null
                : ((TextView) toast.getView().findViewById(R.id.message)).getText().toString();
    }

    /** The texts of every toast the app showed in this test. */
    static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            texts.add(((TextView) toast.getView().findViewById(R.id.message)).getText().toString());
        }
        return texts;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Slides a CustomSwitchView, drawn at its layout size, to its other side as a tap does; it settles when drawn. */
    static void toggle(CustomSwitchView view) {
        int w = view.getLayoutParams().width, h = view.getLayoutParams().height;
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Canvas canvas = new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        ShadowLooper.idleMainLooper();
        view.draw(canvas);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w / 2, h / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, w / 2, h / 2, 0));
        ShadowLooper.idleMainLooper();
        view.draw(canvas);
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
