/*
 * Robolectric tests that start at the login form and cover registering, resetting a forgotten
 * password, and the agreement and help web pages, all against the server from StandIns.server().
 * requestCode types an email and asks for a code, then polls that server until it has logged one
 * for the address, and the test types that logged code back in. The register and reset flows end
 * with a toast and a finished activity, and then a sign-in that must start MainActivity.
 * findWebView finds the help page's WebView when its id isn't used.
 */
package com.dralebex.dralebex;

import static com.dralebex.dralebex.DeviceSteps.lastToast;
import static com.dralebex.dralebex.DeviceSteps.waitFor;
import static com.dralebex.dralebex.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dralebex.dralebex.view.FeedBackActivity;
import com.dralebex.dralebex.view.IntroductionActivity;
import com.dralebex.dralebex.view.LoginActivity;
import com.dralebex.dralebex.view.NewForgetActivity;
import com.dralebex.dralebex.view.NewRegisterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import vendor.VendorServer;

/** Register, reset a forgotten password, and the help/agreement/feedback pages, from the login form. */
@RunWith(RobolectricTestRunner.class)
public class AccountEntryTest {
    /**
     * Replaced before each test by setUp; requestCode and the tests read mailed codes from it and
     * add users through it.
     */
    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIns.server();
    }

    /**
     * The activity's layout must have et_account and btn_captcha. The wait matters because
     * server.lastCode(email) stays null until the request lands, and a null code would be typed
     * into et_code.
     */
    private void requestCode(Activity activity, String email) throws Exception {
        type(activity, R.id.et_account, email);
        activity.findViewById(R.id.btn_captcha).performClick();
        waitFor(() -> server.lastCode(email) != null);
    }

    @Test
    public void registerByEmailWithTheMailedCode() throws Exception {
        LoginActivity login = LoginTest.loginForm();
        login.findViewById(R.id.tv_register).performClick();
        NewRegisterActivity register = DeviceSteps.next(login, NewRegisterActivity.class);
        requestCode(register, "new@mail.example");
        type(register, R.id.et_password, "fresh1234");
        type(register, R.id.et_code, server.lastCode("new@mail.example"));
        ((CheckBox) register.findViewById(R.id.cb_agreement)).setChecked(true);
        register.findViewById(R.id.btn_register).performClick();
        // The page finishes only after a successful registration, so the toast is checked once it
        // is finishing.
        waitFor(register::isFinishing);
        assertEquals(register.getString(R.string.need_activation), lastToast());
        // The finished page's result code and intent are handed to the login form by hand, as a
        // return from it would; the next assertion shows the form fills its account field from
        // that result.
        shadowOf(login).receiveResult(new Intent(login, NewRegisterActivity.class), shadowOf(register).getResultCode(),
                shadowOf(register).getResultIntent());
        assertEquals("new@mail.example", ((EditText) login.findViewById(R.id.et_count)).getText().toString());
        type(login, R.id.et_pwd, "fresh1234");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerRefusesShortPasswordAndWrongCode() throws Exception {
        // Built on its own, without the login form, because only the refusals are checked here.
        NewRegisterActivity register = Robolectric.buildActivity(NewRegisterActivity.class).setup().get();
        requestCode(register, "other@mail.example");
        type(register, R.id.et_password, "short");
        type(register, R.id.et_code, "000000");
        register.findViewById(R.id.btn_register).performClick();
        // Asserted with no wait, so the five-character password is refused on the click itself,
        // before any code check.
        assertEquals(register.getString(R.string.regist_passowrd_error), lastToast());
        type(register, R.id.et_password, "longenough1");
        // Picks a code sure to differ from the mailed one: if the server logged 000000, 111111 is
        // typed, otherwise 000000.
        type(register, R.id.et_code, server.lastCode("other@mail.example").equals("000000") ? "111111" : "000000");
        register.findViewById(R.id.btn_register).performClick();
        String wrongCode = register.getString(R.string.phone_register_code_error);
        // The wrong-code toast comes back after a request, so it is polled for.
        waitFor(() -> wrongCode.equals(lastToast()));
    }

    @Test
    public void forgottenPasswordIsResetByMailedCode() throws Exception {
        // Seeded with the old password, so the sign-in with new12345 at the end passes only if the
        // reset took effect.
        server.addUser("forgetful", "forgetful@mail.example", "old12345");
        LoginActivity login = LoginTest.loginForm();
        login.findViewById(R.id.tv_forget).performClick();
        NewForgetActivity forget = DeviceSteps.next(login, NewForgetActivity.class);
        requestCode(forget, "forgetful@mail.example");
        type(forget, R.id.et_password, "new12345");
        type(forget, R.id.et_code, server.lastCode("forgetful@mail.example"));
        forget.findViewById(R.id.btn_register).performClick();
        waitFor(forget::isFinishing);
        assertEquals(forget.getString(R.string.reset_password_success), lastToast());
        // Signs in by user name rather than email, with the new password.
        type(login, R.id.et_count, "forgetful");
        type(login, R.id.et_pwd, "new12345");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void agreementLinkAndHelpPageOpenTheirPages() throws Exception {
        NewRegisterActivity register = Robolectric.buildActivity(NewRegisterActivity.class).setup().get();
        TextView agreement = register.findViewById(R.id.tv_agreement);
        Spanned text = (Spanned) agreement.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The agreement text must carry at least one clickable span; calling onClick on the first
        // one does what a tap on the link does.
        assertTrue(links.length > 0);
        links[0].onClick(agreement);
        FeedBackActivity page = DeviceSteps.next(register, FeedBackActivity.class);
        String url = shadowOf((WebView) page.findViewById(R.id.feedback_web)).getLastLoadedUrl();
        // The URL is passed as the failure message. It must begin with the host from the system
        // property followed by /app/index.html.
        assertTrue(url, url.startsWith(System.getProperty("dralebex.host") + "/app/index.html"));
        // the page's form, sent as the WebView posts it
        HttpURLConnection form = (HttpURLConnection) new URL(url).openConnection();
        form.setDoOutput(true);
        form.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = form.getOutputStream()) {
            os.write("text=Works+well".getBytes(StandardCharsets.UTF_8));
        }
        // Asking for the response code sends the posted form; the page's server must answer 200.
        assertEquals(200, form.getResponseCode());

        // The help page gets its address from the url extra and must load exactly that address.
        Intent help = new Intent().putExtra("url", System.getProperty("dralebex.host") + "/app/index.html");
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class, help).setup().get();
        WebView web = findWebView(intro.getWindow().getDecorView());
        assertEquals(help.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null when the tree has
     * none.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
