package com.dralebex.dralebex;

import static com.dralebex.dralebex.DeviceSteps.lastToast;
import static com.dralebex.dralebex.DeviceSteps.waitFor;
import static com.dralebex.dralebex.LoginTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dralebex.dralebex.view.AboutActivity;
import com.dralebex.dralebex.view.FeedBackActivity;
import com.dralebex.dralebex.view.LoginActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.model.UserAccount;
import vendor.VendorServer;

/** The main shell (tabs, start-up work), forced logout, and the Mine tab's logout, feedback and About. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {
    /**
     * Set before each test; only the revoked-token test uses it directly.
     */
    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIns.server();
    }

    /**
     * Returns an empty string when no token is stored, which is the state the logout tests wait
     * for.
     */
    static String token() {
        return prefs().getString(LoginActivity.HTTP_ACCESS_TOKEN, "");
    }

    /** The server's GET v1/api/user for the token, or null when it refuses the token. */
    static JsonObject serverUser(String token) throws Exception {
        // The host comes only from the system property, so the test run must set it.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("dralebex.host") + "/v1/api/user").openConnection();
        connection.setRequestProperty("Token", token);
        // Any status other than 200 is treated as a refused token.
        if (connection.getResponseCode() != 200) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            // The body is read as a JSON array, and its first element is taken as the user.
            JsonArray list = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray();
            return list.get(0).getAsJsonObject();
        }
    }

    /**
     * A stored session as StandIns makes it, started from the launcher; LoginActivity's static
     * copies of the prefs and the session are read afresh, as in a new process.
     */
    static MainActivity start(String username) throws Exception {
        StandIns.signIn(username, "secret123");
        return launch();
    }

    static MainActivity launch() {
        return launchShell().get();
    }

    static ActivityController<MainActivity> launchShell() {
        // LoginActivity must go through setup first, since the MainActivity intent is taken from
        // what it started.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Its return value is dropped; the call is made before MainActivity is built.
        LoginActivity.getLoginResponseVo();
        // The intent LoginActivity started is reused, so MainActivity gets whatever extras that
        // intent carried.
        return Robolectric.buildActivity(MainActivity.class, started(login, MainActivity.class)).setup();
    }

    /** MainActivity of a new signed-in user, once getUserInfo's reply is cached. */
    static MainActivity main(String username) throws Exception {
        MainActivity main = start(username);
        // The check is on the nickname and not only on non-null, so an account cached for a
        // different user does not end the wait.
        waitFor(() -> {
            UserAccount user = App.getInstance().getUserAccount();
            return user != null && username.equals(user.getNickname());
        });
        return main;
    }

    /** The next started activity of the given class, skipping others (permission requests and the like). */
    static Intent started(Activity from, Class<?> type) {
        Intent next;
        // Each call pops one intent off the queue, so skipped intents are consumed and a later
        // call will not see them.
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            // Implicit intents with no component are skipped along with intents for other classes.
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        // Reached once the queue is empty without a match.
        throw new AssertionError("not started: " + type.getName());
    }

    @Test
    public void mainShellCachesTheUserAndSwitchesTabs() throws Exception {
        MainActivity main = main("shell");
        ViewPager pager = main.findViewById(R.id.viewpager);
        main.findViewById(R.id.lt_mine).performClick();
        // Clicking the Mine entry should move the pager to page 2; the test polls instead of
        // checking at once.
        waitFor(() -> pager.getCurrentItem() == 2);
        assertEquals("shell", ((TextView) main.findViewById(R.id.tv_mine_name)).getText().toString());
        assertEquals("shell@mail.example", ((TextView) main.findViewById(R.id.tv_mine_account)).getText().toString());
        main.findViewById(R.id.lt_live).performClick();
        waitFor(() -> pager.getCurrentItem() == 1);
        // Switching to page 1 must leave the cached user's name stored under "user_name".
        assertEquals("shell", prefs().getString("user_name", ""));
    }

    /** A turned screen rebuilds the shell; the overlay prompt shown at its start comes back once, with its buttons. */
    @Test
    public void mainShellIsRebuiltWhenTurned() throws Exception {
        // The user is signed in but nobody waits for the account, because the controller from
        // launchShell is needed to recreate.
        StandIns.signIn("turner", "secret123");
        ActivityController<MainActivity> shell = launchShell();
        // Recreate destroys the activity and builds it again, as a screen rotation would.
        shell.recreate();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Exactly one dialog may still be showing, so a prompt from the first instance must not
        // remain next to the new one.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        assertTrue(prompt.isShowing());
        assertEquals(shell.get().getString(R.string.OK), prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void invalidTokenForcesLogout() throws Exception {
        StandIns.signIn("revoked", "secret123");
        // The token is revoked before launch, so the shell's first authenticated request is
        // refused.
        server.revoke(token());
        MainActivity main = launch();
        waitFor(() -> token().isEmpty());
        started(main, LoginActivity.class);
        String shown = lastToast();
        // Either of two messages is accepted; the shown text is passed as the failure message.
        assertTrue(shown, main.getString(R.string.login_expired).equals(shown)
                || main.getString(R.string.authentication_verification_failed).equals(shown));
    }

    @Test
    public void logoutFromMineEndsTheSession() throws Exception {
        MainActivity main = main("leaver");
        // The token is kept now because token() will be empty after logout.
        String token = token();
        main.findViewById(R.id.lt_mine).performClick();
        // The button is looked up only after the Mine page is present.
        waitFor(() -> main.findViewById(R.id.btn_mine_logout) != null);
        main.findViewById(R.id.btn_mine_logout).performClick();
        started(main, LoginActivity.class);
        assertTrue(main.isFinishing());
        assertEquals("", token());
        assertNull(App.getInstance().getUserAccount());
        // The server is polled until it refuses the old token; a checked exception is wrapped
        // because the lambda cannot throw it.
        waitFor(() -> {
            try {
                return serverUser(token) == null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void feedbackAndAboutOpenFromMine() throws Exception {
        MainActivity main = main("reader");
        main.findViewById(R.id.lt_mine).performClick();
        waitFor(() -> main.findViewById(R.id.lt_mine_feedback) != null);
        main.findViewById(R.id.lt_mine_feedback).performClick();
        // The feedback page is built from the intent the Mine tab started.
        FeedBackActivity page = Robolectric.buildActivity(FeedBackActivity.class, started(main, FeedBackActivity.class)).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.feedback_web)).getLastLoadedUrl();
        // Only the prefix is checked, so query parameters after the path do not matter.
        assertTrue(url, url.startsWith(System.getProperty("dralebex.host") + "/app/index.html"));

        main.findViewById(R.id.lt_mine_about).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started(main, AboutActivity.class)).setup().get();
        // The version is read from the package manager and must be "1.0".
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertEquals("1.0", version);
        // The subtitle must be the current_version format string filled with that version.
        assertEquals(String.format(about.getString(R.string.current_version), version),
                ((TextView) about.findViewById(R.id.subtitleView)).getText().toString());
    }
}
