/*
 * Tests the profile screen and the screens it launches; each flow starts from MineTest.main for a
 * named user and opens UserActivity through the Mine tab. Each launched screen is built by hand
 * from the intent the previous activity recorded, and results are handed back with receiveResult,
 * so every step of a flow is driven explicitly. Server state is read through serverUser with the
 * session token, either directly or polled through onServer. The password test confirms the change
 * by signing in again, and the deletion test checks that a paid plan blocks deletion before a
 * mailed code removes the account.
 */
package com.dralebex.dralebex;

import static com.dralebex.dralebex.DeviceSteps.lastToast;
import static com.dralebex.dralebex.DeviceSteps.waitFor;
import static com.dralebex.dralebex.LoginTest.type;
import static com.dralebex.dralebex.MineTest.serverUser;
import static com.dralebex.dralebex.MineTest.started;
import static com.dralebex.dralebex.MineTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.dralebex.dralebex.view.DeleteAccount2Activity;
import com.dralebex.dralebex.view.DeleteAccountActivity;
import com.dralebex.dralebex.view.LoginActivity;
import com.dralebex.dralebex.view.ModifyPasswordActivity;
import com.dralebex.dralebex.view.ModifyUserNameActivity;
import com.dralebex.dralebex.view.UserActivity;
import com.google.gson.JsonObject;
import com.yalantis.ucrop.UCrop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.model.UserAccount;
import vendor.VendorServer;

/** The profile screen: account name, avatar, password change and account deletion. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIns.server();
    }

    /** UserActivity as the Mine tab opens it, for a signed-in user whose info is cached. */
    private static UserActivity profile(String username) throws Exception {
        MainActivity main = MineTest.main(username);
        main.findViewById(R.id.lt_mine).performClick();
        waitFor(() -> main.findViewById(R.id.lt_mine_user) != null);
        main.findViewById(R.id.lt_mine_user).performClick();
        // The click only records the start intent; building UserActivity from that intent runs the
        // screen as the Mine tab would.
        return Robolectric.buildActivity(UserActivity.class, started(main, UserActivity.class)).setup().get();
    }

    /**
     * Wraps a server lookup as a BooleanSupplier for waitFor; any exception from serverUser is
     * rethrown unchecked, which ends the wait with that failure.
     */
    private static BooleanSupplier onServer(Predicate<JsonObject> check, String token) {
        return () -> {
            try {
                return check.test(serverUser(token));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    @Test
    public void profileShowsTheAccountAndSetsItsName() throws Exception {
        UserActivity user = profile("profiled");
        assertEquals("profiled", ((TextView) user.findViewById(R.id.tv_count)).getText().toString());
        assertEquals("profiled@mail.example", ((TextView) user.findViewById(R.id.tv_device_email)).getText().toString());
        user.findViewById(R.id.lt_account_number).performClick();
        Intent next = started(user, ModifyUserNameActivity.class);
        ModifyUserNameActivity name = Robolectric.buildActivity(ModifyUserNameActivity.class, next).setup().get();
        // The hyphen makes this name fail the allowed-character check, and that failure is
        // reported by a toast.
        type(name, R.id.et_account, "bad-name01");
        name.findViewById(R.id.tv_modify).performClick();
        assertEquals(name.getString(R.string.support_character), lastToast());
        type(name, R.id.et_account, "renamed_01");
        name.findViewById(R.id.tv_modify).performClick();
        // Confirming in the latest dialog is what lets the rename go through and the screen
        // finish.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_true).performClick();
        waitFor(name::isFinishing);
        // The name screen's result is handed back by hand; it is what updates tv_count on the
        // profile, since separately built activities exchange no results on their own.
        shadowOf(user).receiveResult(next, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
        assertEquals("renamed_01", ((TextView) user.findViewById(R.id.tv_count)).getText().toString());
        assertEquals("renamed_01", serverUser(token()).get("username").getAsString());
    }

    /**
     * Takes recorded starts in order and discards any that match neither the action nor the class
     * name, so intents before the wanted one are used up; it throws if the queue runs out first.
     */
    private static Intent startedFor(Activity from, String action, String className) {
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            if (action.equals(next.getAction()) || (next.getComponent() != null && next.getComponent().getClassName().equals(className))) {
                return next;
            }
        }
        throw new AssertionError("not started: " + action + " " + className);
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 64x64 bitmap compressed at quality 90 yields valid JPEG bytes, which serve as
        // both the picked picture and the cropped file.
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The gallery and uCrop's screen are outside the app: the test hands back their results. */
    @Test
    public void avatarFromGalleryIsCroppedAndUploaded() throws Exception {
        UserActivity user = profile("pictured");
        user.findViewById(R.id.civ_head).performClick();
        // An empty class name matches no real component, so only the ACTION_PICK intent is taken
        // here.
        Intent pick = startedFor(user, Intent.ACTION_PICK, "");
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The content resolver now serves the JPEG bytes for this uri, so the app can read the
        // picked picture.
        shadowOf(user.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg()));
        shadowOf(user).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The action "-" matches nothing, so this looks for the crop screen by class name alone.
        Intent crop = startedFor(user, "-", "com.yalantis.ucrop.UCropActivity");
        Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The cropped file must exist at the output uri the app chose, so it is written there
        // before success is reported.
        try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
            out.write(jpeg());
        }
        shadowOf(user).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        // The token is read once before polling, so every check looks up the same account.
        String token = token();
        // The upload counts as done once the server's avatar field is no longer empty.
        waitFor(onServer(me -> !me.get("avatar").getAsString().isEmpty(), token));
    }

    @Test
    public void passwordChangeChecksItsFieldsAndTakesEffect() throws Exception {
        UserActivity user = profile("changer");
        user.findViewById(R.id.lt_modify_pwd).performClick();
        ModifyPasswordActivity change = Robolectric.buildActivity(ModifyPasswordActivity.class,
                started(user, ModifyPasswordActivity.class)).setup().get();
        type(change, R.id.et_oldpsd, "secret123");
        type(change, R.id.et_newpsd, "changed123");
        // Mismatched new and confirm fields are refused on the device, so the toast can be read at
        // once without waiting.
        type(change, R.id.et_newpsd_confirm, "changed124");
        change.findViewById(R.id.tv_modify).performClick();
        assertEquals(change.getString(R.string.pwd_unequ_hint), lastToast());
        // A wrong old password passes the local checks and is refused by the server, which is why
        // this toast is awaited.
        type(change, R.id.et_oldpsd, "notmine123");
        type(change, R.id.et_newpsd_confirm, "changed123");
        change.findViewById(R.id.tv_modify).performClick();
        String wrongOld = change.getString(R.string.oldPassword_error);
        waitFor(() -> wrongOld.equals(lastToast()));
        type(change, R.id.et_oldpsd, "secret123");
        change.findViewById(R.id.tv_modify).performClick();
        waitFor(change::isFinishing);
        assertEquals(change.getString(R.string.password_modify_success), lastToast());
        // Signing in again with the new password and reaching MainActivity shows that the change
        // took effect on the server.
        LoginActivity login = LoginTest.loginForm();
        type(login, R.id.et_count, "changer");
        type(login, R.id.et_pwd, "changed123");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteAccountIsRefusedWhilePaidAndDoneByMailedCode() throws Exception {
        UserActivity user = profile("deleted");
        // The token is kept before deletion, because afterwards MineTest.token() is empty while
        // serverUser still needs the old token.
        String token = token();
        UserAccount account = App.getInstance().getUserAccount();
        // Test code alone marks the plan paid (trade_state 1 with an expiry time).
        App.getInstance().setUser(new UserAccount(account.getUserId(), account.getNickname(), account.getEmail(),
                account.getAvatarUrl(), account.getPhone(), 0, 1, System.currentTimeMillis() / 1000 + 86400));
        // A new UserActivity is built so that it reads the paid account just set; its click must
        // be refused with a toast and start nothing.
        UserActivity paid = Robolectric.buildActivity(UserActivity.class).setup().get();
        paid.findViewById(R.id.lt_delete_account).performClick();
        assertEquals(paid.getString(R.string.delete_account_not_allowed), lastToast());
        assertNull(shadowOf(paid).getNextStartedActivity());
        // Restoring the original account lets the same user go on to the deletion flow.
        App.getInstance().setUser(account);

        user.findViewById(R.id.lt_delete_account).performClick();
        DeleteAccountActivity choose = Robolectric.buildActivity(DeleteAccountActivity.class,
                started(user, DeleteAccountActivity.class)).setup().get();
        choose.findViewById(R.id.lt_email).performClick();
        DeleteAccount2Activity confirm = Robolectric.buildActivity(DeleteAccount2Activity.class,
                started(choose, DeleteAccount2Activity.class)).setup().get();
        confirm.findViewById(R.id.tv_get_code).performClick();
        // The code is known only once the server has recorded a mail for the address; it is then
        // typed in as a user would type it.
        waitFor(() -> server.lastCode("deleted@mail.example") != null);
        type(confirm, R.id.et_code, server.lastCode("deleted@mail.example"));
        confirm.findViewById(R.id.bt_next).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_confirm).performClick();
        // An empty token means the app has signed out; it must then open LoginActivity, and
        // serverUser returns null for the removed account.
        waitFor(() -> MineTest.token().isEmpty());
        started(confirm, LoginActivity.class);
        assertNull(serverUser(token));
    }
}
