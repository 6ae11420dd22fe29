/*
 * Checks how the login session ends: logging out from the drawer, clearing UserUtil, and what the
 * drawer does once the stored token no longer works. StubServer.reset is used to make the saved
 * session stale. With keep session on, the drawer must obtain a new token by itself. Without it,
 * the drawer sends the user to LoginActivity.
 */
package com.syviria.fans.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.syviria.fans.R;
import com.syviria.fans.util.UserUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class SessionTest extends AccountTest {

    @Test
    public void logsOutFromTheDrawer() {
        logIn(DEMO_EMAIL, DEMO_PASSWORD);
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        // Waiting for the points figure makes sure the drawer has finished loading before logout
        // is tried.
        waitFor(() -> visibleTexts(drawer.getWindow().getDecorView()).contains("2,280"));
        drawerRow(drawer, R.string.drawer_logout);
        assertEquals(drawer.getString(R.string.drawer_confirm_logout), dialogMessage());
        confirmDialog();
        // Logout is done once the logout row is shown and the loading overlay is gone.
        waitFor(() -> drawer.findViewById(R.id.member_rl_logout).isShown() && !drawer.findViewById(R.id.loading_rl).isShown());
        assertFalse(UserUtil.getInstance(drawer).isLogin());
    }

    @Test
    public void logoutForgetsTheMemberTokenAndCard() {
        UserUtil userUtil = UserUtil.getInstance(logIn(DEMO_EMAIL, DEMO_PASSWORD));
        // After clear, the string fields read back as empty rather than null, the expiry date as
        // null, and the offline QR flag as false.
        userUtil.clear();
        assertEquals("", userUtil.getLoginInfo().getMemberToken());
        assertEquals("", userUtil.getCardInfo().getCardNumber());
        assertNull(userUtil.getCardInfo().getAmountExpiryDate());
        assertFalse(userUtil.getCardInfo().isAllowOfflineQrCode());
    }

    @Test
    public void expiredSessionWithKeepSessionLogsInAgainSilently() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_swt_keep_session).performClick();
        type(login, R.id.login_edt_email, DEMO_EMAIL);
        type(login, R.id.login_edt_password, DEMO_PASSWORD);
        tap(login, R.id.login_ll_login);
        waitFor(login::isFinishing);
        String expired = UserUtil.getInstance(login).getLoginInfo().getAccessToken();
        // From here on the token saved by this login is stale. Because keep session was on, the
        // drawer must replace it without leaving.
        StubServer.reset();
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        // This passes only when the stored token differs from the stale one and the points figure
        // is shown.
        waitFor(() -> !expired.equals(UserUtil.getInstance(drawer).getLoginInfo().getAccessToken())
                && visibleTexts(drawer.getWindow().getDecorView()).contains("2,280"));
        assertNotEquals("", UserUtil.getInstance(drawer).getLoginInfo().getAccessToken());
        // No activity has been started, which proves the drawer did not detour to login.
        assertNull(shadowOf(drawer).getNextStartedActivity());
    }

    @Test
    public void expiredSessionWithoutKeepSessionGoesToLogin() {
        logIn(DEMO_EMAIL, DEMO_PASSWORD);
        StubServer.reset();
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        // Without keep session, the stale token sends the drawer to LoginActivity with the timeout
        // toast, and the login state is cleared.
        next(drawer, LoginActivity.class);
        assertEquals(drawer.getString(R.string.err_session_timeout), ShadowToast.getTextOfLatestToast());
        assertFalse(UserUtil.getInstance(drawer).isLogin());
    }
}
