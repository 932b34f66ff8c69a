/*
 * Tests the login screen under Robolectric: starting the form, skipping it with a stored session,
 * choosing a region, password sign-in and its refusals, the region-mismatch prompt, and Google
 * sign-in both without and with Play services. loginForm prepares shared state first. It marks the
 * region as chosen in the "config" preferences, sets the USA server as current, resets
 * ServerConfig.count to -1 and waits until the started activity changes it, so each form test
 * begins after the country lookup. Users are added through StandIns.server(). Success is judged by
 * MainActivity being the next started activity and by a non-empty access token in preferences.
 */
package com.dralebex.dralebex;

import static com.dralebex.dralebex.DeviceSteps.lastToast;
import static com.dralebex.dralebex.DeviceSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralebex.dralebex.view.LoginActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import app.api.ServerConfig;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    static SharedPreferences prefs() {
        // The app's "config" preferences file, from which the tests read back the region choice,
        // the server id and the access token.
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /** A login form past the region choice (USA, as the server's country says), with the country lookup done. */
    static LoginActivity loginForm() throws Exception {
        // commit rather than apply, so the values are written before the activity that reads them
        // starts.
        prefs().edit().putBoolean("select_region_has_choose", true).putInt("config_local_server_id", 1).commit();
        ServerConfig.setCurrentServer(ServerConfig.usaServer());
        // -1 marks the country lookup as not yet done; the wait below ends once the activity has
        // set any other count.
        ServerConfig.count = -1;
        // The permissions are granted before the activity is built, so they are already held when
        // it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> ServerConfig.count != -1);
        return activity;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void startShowsTheLoginForm() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Runs the work posted to the main thread, so the form has finished setting itself up
        // before the check.
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.findViewById(R.id.btn_login));
    }

    @Test
    public void storedTokenGoesToMain() throws Exception {
        // StandIns.signIn leaves a stored session behind, so the login activity moves on to the
        // main screen by itself, with no tap.
        StandIns.signIn("auto", "secret123");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        // At least one fragment shows that MainActivity set up its pages from the forwarded
        // intent.
        assertTrue(main.getSupportFragmentManager().getFragments().size() > 0);
    }

    @Test
    public void chosenRegionIsShownAndKept() throws Exception {
        LoginActivity activity = loginForm();
        activity.findViewById(R.id.tv_region).performClick();
        ShadowLooper.idleMainLooper();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.rv_items);
        // The same exact 1000-pixel spec for width and height lets the list bind holders for its
        // first rows, so position 1 can be found.
        int exactly = android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY);
        list.measure(exactly, exactly);
        list.layout(0, 0, 1000, 1000);
        // Picking position 1 and confirming with OK is expected to select the Europe server, which
        // has id 2 both in the label and in the stored preference.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.container).performClick();
        dialog.findViewById(R.id.bt_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(ServerConfig.europeServer().getNameResId()),
                ((TextView) activity.findViewById(R.id.tv_region)).getText().toString());
        assertEquals(2, prefs().getInt("config_local_server_id", 0));
        assertEquals(2, ServerConfig.getCurrentServerId());
    }

    @Test
    public void accountAndPasswordSignIn() throws Exception {
        StandIns.server().addUser("walker", "walker@mail.example", "walk12345");
        LoginActivity activity = loginForm();
        type(activity, R.id.et_count, "walker");
        type(activity, R.id.et_pwd, "walk12345");
        activity.findViewById(R.id.btn_login).performClick();
        // the sign-in hub started by the tap may still be listed before the next screen
        waitFor(() -> {
            // Each poll takes one intent off the queue, so earlier intents are drained until the
            // main screen's intent appears.
            Intent next = shadowOf(activity).getNextStartedActivity();
            return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertFalse(prefs().getString(LoginActivity.HTTP_ACCESS_TOKEN, "").isEmpty());
    }

    /** A region other than the detected one: "Cancel" stays on the form, "Sign in again" signs in. */
    @Test
    public void regionMismatchAsksBeforeSignIn() throws Exception {
        StandIns.server().addUser("rover", "rover@mail.example", "rove12345");
        LoginActivity activity = loginForm();
        // Switching to the Europe server after the form has detected USA makes the chosen region
        // and the detected region differ.
        ServerConfig.setCurrentServer(ServerConfig.europeServer());
        type(activity, R.id.et_count, "rover");
        type(activity, R.id.et_pwd, "rove12345");
        activity.findViewById(R.id.btn_login).performClick();
        // The prompt is already showing right after the tap, so it is fetched without idling the
        // looper.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.cancel), ((TextView) dialog.findViewById(R.id.bt_cancel)).getText().toString());
        dialog.findViewById(R.id.bt_cancel).performClick();
        ShadowLooper.idleMainLooper();
        // Cancel left the user on the form and started nothing.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // A second tap shows the prompt again; this time the confirm button's label is checked and
        // the button is pressed.
        activity.findViewById(R.id.btn_login).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.confirm_relogin), ((TextView) dialog.findViewById(R.id.bt_confirm)).getText().toString());
        dialog.findViewById(R.id.bt_confirm).performClick();
        // peek leaves the intent on the queue, so the next line can still take it and check it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyFieldOrWrongPasswordIsRefused() throws Exception {
        StandIns.server().addUser("runner", "runner@mail.example", "run12345");
        LoginActivity activity = loginForm();
        // The checks run in order: with both fields empty the name is asked for first, then the
        // password, and only a filled-in pair reaches the server.
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(activity.getString(R.string.please_input_name), lastToast());
        type(activity, R.id.et_count, "runner");
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(activity.getString(R.string.please_input_password), lastToast());
        type(activity, R.id.et_pwd, "wrong1234");
        activity.findViewById(R.id.btn_login).performClick();
        String wrong = activity.getString(R.string.username_or_password_error);
        // The wrong-password toast arrives only after the server answers, so the test polls for
        // it.
        waitFor(() -> wrong.equals(lastToast()));
        // A refused sign-in empties the password field and leaves no token stored.
        assertEquals("", ((EditText) activity.findViewById(R.id.et_pwd)).getText().toString());
        assertTrue(prefs().getString(LoginActivity.HTTP_ACCESS_TOKEN, "").isEmpty());
    }

    /** Play services' availability check is where it stops: Robolectric has no com.google.android.gms package. */
    @Test
    public void googleSignInStopsAtPlayServicesCheck() throws Exception {
        LoginActivity activity = loginForm();
        activity.findViewById(R.id.btn_google).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.google_play_service_disabled), lastToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /**
     * With Play services on the phone (initGoogle's client, set as it sets it), the sign-in page's result (an account
     * with a success status, as Google hands it back) signs in through googleLogin and opens the main screen.
     */
    @Test
    public void googleSignInResultSignsIn() throws Exception {
        LoginActivity activity = loginForm();
        // Sets the two private fields that initGoogle would set, so the Google button takes the
        // Play-services path instead of showing the toast from the previous test.
        Field available = LoginActivity.class.getDeclaredField("canLoginByGoogle");
        Field client = LoginActivity.class.getDeclaredField("mGoogleSignInClient");
        available.setAccessible(true);
        client.setAccessible(true);
        available.set(activity, true);
        client.set(activity, GoogleSignIn.getClient(activity,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestId().requestEmail().build()));
        activity.findViewById(R.id.btn_google).performClick();
        // The tap starts the sign-in page for a result; its intent is needed to send the reply
        // back to that same request.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // googleSignInStatus and googleSignInAccount are the extras the reply is read from;
        // GoogleSignInAccount.zab builds the account from its JSON form.
        Intent data = new Intent()
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
                .putExtra("googleSignInAccount", GoogleSignInAccount.zab("{\"id\":\"g-1001\",\"email\":\"hiker@mail.example\","
                        + "\"displayName\":\"Hiker\",\"expirationTime\":\"0\",\"obfuscatedIdentifier\":\"g-1001\",\"grantedScopes\":[]}"));
        // Delivers the reply to the activity's onActivityResult as if the sign-in page had
        // returned RESULT_OK.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, data);
        // the sign-in hub started by the tap may still be listed before the next screen
        waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertFalse(prefs().getString(LoginActivity.HTTP_ACCESS_TOKEN, "").isEmpty());
        assertTrue(prefs().getBoolean(LoginActivity.ISUSERNAMELOGIN, false));
    }
}
