/*
 * Follows a password reset from the login screen: asks for the link, opens it, reads the new
 * password off the done page, and logs in with it.
 */
package com.syviria.fans.activity;

import static org.junit.Assert.assertTrue;

import com.syviria.fans.R;
import com.syviria.fans.util.UserUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

public class ForgetPasswordActivityTest extends AccountTest {

    @Test
    public void resetsByTheMailedLinkAndLogsInWithTheNewPassword() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login, R.id.login_txt_forget_password);
        ForgetPasswordActivity forget = next(login, ForgetPasswordActivity.class);
        type(forget, R.id.forget_password_edt_email, DEMO_EMAIL);
        tap(forget, R.id.actionbar_submit);
        tap(forget, R.id.forget_password_btn_success);
        assertTrue(forget.isFinishing());
        String done = openLink(lastSent("Email").link);
        // The done link points at the app's host, so it is rewritten onto the server's base to
        // fetch the page. The password is the first bold run of word characters.
        Matcher pw = Pattern.compile("<b>(\\w+)</b>").matcher(webPage(done.replace(StubServer.APP_HOST, StubServer.BASE)));
        assertTrue(pw.find());
        assertTrue(UserUtil.getInstance(logIn(DEMO_EMAIL, pw.group(1))).isLogin());
    }
}
