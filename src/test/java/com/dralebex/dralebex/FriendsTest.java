package com.dralebex.dralebex;

import static com.dralebex.dralebex.DeviceSteps.lastToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralebex.dralebex.view.FriendsActivity;
import com.dralebex.dralebex.view.LoginActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.Callable;

/** The friends list with requests sent and received; accept, refuse, delete, rename. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    /**
     * Shared counter for generated names, so two users made in the same run always differ.
     */
    private static final AtomicInteger NAMES = new AtomicInteger();

    /** A user on the server and one session of it, as another phone holds it. */
    static class User {
        final long id;
        final String name, token;

        User(String base) throws Exception {
            // E.g. base "bob", counter 3 and nanoTime % 100000 = 41234 give "bob3x41234"; the rows
            // show the account as that name at mail.example.
            name = base + NAMES.incrementAndGet() + "x" + (System.nanoTime() % 100000);
            id = StandIns.server().addUser(name, name + "@mail.example", "secret123");
            // The token comes from a server-side sign-in, so this user never touches the app's
            // stored session.
            token = StandIns.server().signIn(id).get("token").getAsString();
        }

        User(String name, long id, String token) {
            this.name = name;
            this.id = id;
            this.token = token;
        }
    }

    /** A new user signed in on this phone (the login id and token are kept in statics: read again). */
    static User me(String base) throws Exception {
        String name = base + NAMES.incrementAndGet() + "x" + (System.nanoTime() % 100000);
        // StandIns.signIn goes through the app, so the token must be read from LoginActivity's
        // static login response only after it returns.
        long id = StandIns.signIn(name, "secret123");
        return new User(name, id, LoginActivity.getLoginResponseVo().getAccessToken());
    }

    /** An API call of another user's phone; returns the reply body. */
    static JsonElement call(String token, String method, String path, String body) throws Exception {
        // The base address is the system property dralebex.host; the path is appended after one
        // slash.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("dralebex.host") + "/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Token", token);
        c.setRequestProperty("Content-Type", "application/json");
        // A null body (the GET calls) sends nothing; output is enabled only when there is a body
        // to write.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // From status 400 up the reply is read from the error stream, so an error body is still
        // parsed rather than getInputStream throwing.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        // The whole reply is parsed as JSON; callers mostly compare its string form with contains.
        return JsonParser.parseString(out.toString("UTF-8"));
    }

    /** Runs the main looper until the condition holds (server replies come on OkHttp's threads). */
    static void until(Callable<Boolean> condition) throws Exception {
        // A 10 s deadline, checked before each round.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs the main-thread work posted so far, such as handling replies that came in on
            // OkHttp's threads.
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        // Reached only when the deadline passes; fail throws an AssertionError.
        fail("condition not met in 10 s");
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The row (scrolled into view and laid out) whose text view `id` reads text. */
    static View row(RecyclerView list, int id, String text) {
        // Collects every text seen, so a miss reports what the list did show.
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling and then a full measure and layout at 1080 x 1920 binds the holder for
            // position i; without a layout pass findViewHolderForAdapterPosition finds nothing for
            // it.
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            View child = list.findViewHolderForAdapterPosition(i).itemView;
            TextView view = child.findViewById(id);
            if (text.equals(view.getText().toString())) return child;
            shown.append(view.getText()).append(';');
        }
        throw new AssertionError("no row " + text + " in " + shown);
    }

    static String friends(String token) throws Exception {
        return call(token, "GET", "v1/api/device/share/friend", null).toString();
    }

    private FriendsActivity activity;
    private RecyclerView list;

    private void open() throws Exception {
        activity = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        list = activity.findViewById(R.id.rv_friends);
        // The page counts as open once its first refresh has stopped spinning.
        until(() -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) activity.findViewById(R.id.srl_friends)).isRefreshing());
    }

    private void reloaded(int rows) throws Exception {
        // Both parts are needed: the row count may already match before the reload ends, so the
        // spinner must have stopped too.
        until(() -> list.getAdapter().getItemCount() == rows
                && !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) activity.findViewById(R.id.srl_friends)).isRefreshing());
    }

    @Test
    public void acceptRefuseAndDeleteRequestsAndFriends() throws Exception {
        User me = me("amy");
        User bob = new User("bob"), cal = new User("cal"), dan = new User("dan");
        call(bob.token, "POST", "v1/api/add/share/friend", "{\"suid\":" + me.id + "}");
        call(cal.token, "POST", "v1/api/add/share/friend", "{\"suid\":" + me.id + "}");
        call(me.token, "POST", "v1/api/add/share/friend", "{\"suid\":" + dan.id + "}");
        open();
        reloaded(3);
        assertEquals(activity.getString(R.string.friend_status_ask_me),
                ((TextView) row(list, R.id.tv_friend_account, bob.name + "@mail.example").findViewById(R.id.tv_friend_nickname)).getText().toString());
        assertEquals(activity.getString(R.string.friend_status_wait_ack),
                ((TextView) row(list, R.id.tv_friend_account, dan.name + "@mail.example").findViewById(R.id.tv_friend_nickname)).getText().toString());

        // accept bob: the tap menu's first choice
        row(list, R.id.tv_friend_account, bob.name + "@mail.example").performClick();
        // dialog() is the latest dialog shown, here the menu the row tap just opened.
        dialog().findViewById(R.id.top_op1).performClick();
        // the row count stays 3: the reload is over once bob's row shows his name
        until(() -> bob.name.equals(((TextView) row(list, R.id.tv_friend_account, bob.name + "@mail.example").findViewById(R.id.tv_friend_nickname)).getText().toString()));
        reloaded(3);
        // The friendship must show on both sides, in my list and in bob's.
        assertTrue(friends(me.token).contains(bob.name));
        assertTrue(friends(bob.token).contains(me.name));

        // refuse cal
        row(list, R.id.tv_friend_account, cal.name + "@mail.example").performClick();
        // On an incoming request the second choice refuses it, leaving two rows.
        dialog().findViewById(R.id.top_op2).performClick();
        reloaded(2);
        // The list cal reads from this path must no longer hold a request with my id as suid.
        assertFalse(call(cal.token, "GET", "v1/api/add/share/friend", null).toString().contains("\"suid\":" + me.id));

        // withdraw my request to dan
        row(list, R.id.tv_friend_account, dan.name + "@mail.example").performClick();
        dialog().findViewById(R.id.top_op2).performClick();
        reloaded(1);
        assertFalse(call(dan.token, "GET", "v1/api/add/friend/share", null).toString().contains(me.name));

        // delete bob, after the confirm dialog
        row(list, R.id.tv_friend_account, bob.name + "@mail.example").performClick();
        // Deleting a friend opens a second dialog, so dialog() then returns the confirm one.
        dialog().findViewById(R.id.top_op2).performClick();
        dialog().findViewById(R.id.bt_confirm).performClick();
        reloaded(0);
        assertFalse(friends(me.token).contains(bob.name));
        assertFalse(friends(bob.token).contains(me.name));
    }

    @Test
    public void renameChecksTheNicknameThenSendsIt() throws Exception {
        User me = me("eve");
        User fay = new User("fay");
        call(fay.token, "POST", "v1/api/add/share/friend", "{\"suid\":" + me.id + "}");
        // After these two calls fay shows as a single row whose menu's first choice opens the
        // rename dialog.
        call(me.token, "POST", "v1/api/device/app/share", "{\"suid\":" + fay.id + "}");
        open();
        reloaded(1);
        row(list, R.id.tv_friend_account, fay.name + "@mail.example").performClick();
        dialog().findViewById(R.id.top_op1).performClick();
        Dialog rename = dialog();
        // An empty nickname is refused with a toast before anything is sent.
        rename.findViewById(R.id.bt_confirm).performClick();
        assertEquals(activity.getString(R.string.enter_nickname_please), lastToast());
        ((EditText) rename.findViewById(R.id.nickname)).setText("Fay\uD83D\uDE00");
        rename.findViewById(R.id.bt_confirm).performClick();
        assertEquals(activity.getString(R.string.desc_only_normal), lastToast());
        ((EditText) rename.findViewById(R.id.nickname)).setText("Faye");
        rename.findViewById(R.id.bt_confirm).performClick();
        // Only this third try reaches the server; the success toast comes with its reply.
        until(() -> activity.getString(R.string.success).equals(lastToast()));
        // The new nickname comes back as the realm field of my friend entry.
        assertTrue(friends(me.token).contains("\"realm\":\"Faye\""));
    }
}
