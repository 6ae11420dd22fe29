/*
 * Exercises LoginActivity under Robolectric through the helpers of AccountTest. The three tests
 * cover a login started from the drawer with both keep switches on, a login by a member who has
 * not yet confirmed, and the terms overlay. The first test relies on what one login saves being
 * read back by a second LoginActivity built afterwards, so its steps must run in the order
 * written.
 */
package com.syviria.fans.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ToggleButton;

import com.syviria.fans.R;
import com.syviria.fans.util.UserUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AccountTest {

    @Test
    public void logsInFromTheDrawerKeepingEmailAndSession() {
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        drawerRow(drawer, R.string.drawer_login);
        LoginActivity login = next(drawer, LoginActivity.class);
        // Both switches are set before logging in, because the checks on the second LoginActivity
        // depend on these choices having been saved by this login.
        login.findViewById(R.id.login_swt_keep_email).performClick();
        login.findViewById(R.id.login_swt_keep_session).performClick();
        type(login, R.id.login_edt_email, DEMO_EMAIL);
        type(login, R.id.login_edt_password, DEMO_PASSWORD);
        tap(login, R.id.actionbar_login);
        // The login completes asynchronously, so the result code is only read once the activity is
        // finishing.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(UserUtil.getInstance(login).isLogin());
        // A fresh LoginActivity must come up with the email filled in and the keep-session switch
        // on, taken from what the first login stored.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(DEMO_EMAIL, text(again, R.id.login_edt_email));
        assertTrue(((ToggleButton) again.findViewById(R.id.login_swt_keep_session)).isChecked());
    }

    @Test
    public void unverifiedMemberIsSentToConfirmEmailThenConfirmSms() throws Exception {
        // The member is registered but nothing is verified yet, so the first login leads to
        // ConfirmEmailActivity.
        register("erin@example.com", "52345678");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_edt_email, "erin@example.com");
        type(login, R.id.login_edt_password, "Abcd1234");
        tap(login, R.id.login_ll_login);
        next(login, ConfirmEmailActivity.class);
        // Opening the link from the last email sent confirms the address. The same credentials
        // then lead on to ConfirmSmsActivity instead.
        openLink(lastSent("Email").link);
        type(login, R.id.login_edt_password, "Abcd1234");
        tap(login, R.id.login_ll_login);
        next(login, ConfirmSmsActivity.class);
    }

    @Test
    public void termsOverlayOpensAndCloses() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login, R.id.login_txt_tnc);
        // The terms page loads into the embedded WebView, and the check reads it through
        // Robolectric's last loaded URL.
        assertTrue(shadowOf((WebView) login.findViewById(R.id.cwv_web)).getLastLoadedUrl().contains("/pages/tnc_login"));
        tap(login, R.id.actionbar_close);
        // Closing must hide the overlay container and leave the login button visible again.
        assertFalse(login.findViewById(R.id.rl_cwv).isShown());
        assertTrue(login.findViewById(R.id.login_ll_login).isShown());
    }
}
