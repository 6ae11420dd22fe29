/*
 * Runs the Profile screen's email, phone and password change forms through ScreenTest's activity
 * and the StubServer. Each form is filled with type and sent with submit. A success is confirmed
 * with confirmAndExpectLogin, after which the member logs in again using the new detail; for email
 * and phone the test first reads what the stub sent, through AccountTest. The check tests compare
 * the joined local validation messages and the server's coded errors. The rest record the finished
 * requests of a change's chain, leave a change midway, or answer one step without data to get the
 * general 2002 error.
 */
package com.syviria.fans.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.syviria.fans.AppTest;
import com.syviria.fans.FansApplication;
import com.syviria.fans.R;
import com.syviria.fans.activity.AccountTest;
import com.syviria.fans.activity.ConfirmSmsActivity;
import com.syviria.fans.activity.LoginActivity;
import com.syviria.fans.util.UserUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

public class ChangeDetailsTest extends ScreenTest {

    /** Logs in, opens Profile and then the change screen behind the row. */
    private void openFromProfile(int row) {
        startApp(true);
        activity.onDrawerItemClick(R.string.drawer_profile);
        // The row exists only once the Profile fragment's views are attached, so the click waits
        // for it.
        waitFor(() -> activity.findViewById(row) != null);
        activity.findViewById(row).performClick();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Presses the action bar's update button and returns the message of the dialog that answers. */
    private String submit() {
        // Clearing the shadow first means the wait below can only end on a dialog raised by this
        // press, not on one left over from an earlier submit.
        ShadowAlertDialog.reset();
        final View decor = activity.getWindow().getDecorView();
        // The button appears only once the change form is shown, so the press is deferred until it
        // exists.
        waitFor(() -> decor.findViewById(R.id.actionbar_update) != null);
        decor.findViewById(R.id.actionbar_update).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return dialogMessage();
    }

    /** Confirms the success dialog and checks that the member is logged out and sent to log in. */
    private void confirmAndExpectLogin() {
        confirmDialog();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Besides moving to LoginActivity, a successful change clears the stored login.
        assertFalse(UserUtil.getInstance(activity).isLogin());
        // the guest Dashboard's loads come back first: the drawer stays resumed here, and a card
        // load of its own, once logged in again, would cancel the login screen's
        waitFor(AppTest::noRequestLeft);
    }

    @Test
    public void changeEmailThenVerifyAndLogInWithIt() throws Exception {
        openFromProfile(R.id.profile_rl_email);
        type(R.id.change_email_edt_email, "alex@example.com");
        type(R.id.change_email_edt_confirm, "alex@example.com");
        type(R.id.change_email_edt_password, DEMO_PASSWORD);
        // cpi_api_code_0 is the success text for the email change.
        assertEquals(activity.getString(R.string.cpi_api_code_0), submit());
        confirmAndExpectLogin();

        // lastSent returns the stub's last message on that channel; opening its link verifies the
        // new address before it is used to log in.
        StubServer.Sent mail = AccountTest.lastSent("Email");
        assertEquals("alex@example.com", mail.to);
        AccountTest.openLink(mail.link);
        logIn("alex@example.com", DEMO_PASSWORD);
        assertTrue(UserUtil.getInstance(activity).isLogin());
    }

    @Test
    public void changePhoneThenLogInAndVerifyItsCode() {
        openFromProfile(R.id.profile_rl_phone);
        type(R.id.change_phone_edt_phone, "98765432");
        type(R.id.change_phone_edt_confirm_phone, "98765432");
        type(R.id.change_phone_edt_password, DEMO_PASSWORD);
        assertEquals(activity.getString(R.string.csi_api_code_0), submit());
        confirmAndExpectLogin();

        StubServer.Sent sms = AccountTest.lastSent("SMS");
        // The SMS goes to the eight digits typed with 852 in front: "98765432" becomes
        // "85298765432".
        assertEquals("85298765432", sms.to);
        // the new phone is not verified yet, so logging in leads to the SMS code screen
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_edt_email)).setText(DEMO_EMAIL);
        ((EditText) login.findViewById(R.id.login_edt_password)).setText(DEMO_PASSWORD);
        login.findViewById(R.id.login_ll_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ConfirmSmsActivity.class.getName(), next.getComponent().getClassName());
        final ConfirmSmsActivity confirm = Robolectric.buildActivity(ConfirmSmsActivity.class, next).setup().get();
        // The four-digit code is typed one character per box, so character i goes into the field
        // DIGITS[i].
        for (int i = 0; i < 4; i++) ((EditText) confirm.findViewById(AccountTest.DIGITS[i])).setText(sms.code.substring(i, i + 1));
        confirm.getWindow().getDecorView().findViewById(R.id.actionbar_next).performClick();
        waitFor(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        assertTrue(UserUtil.getInstance(confirm).getLoginInfo().isSmsValid());
        // Confirming the code marks the SMS as valid, and the stored phone is the number as typed,
        // without the 852.
        assertEquals("98765432", UserUtil.getInstance(confirm).getLoginInfo().getPhone());
    }

    @Test
    public void changePasswordThenLogInWithIt() {
        openFromProfile(R.id.profile_rl_password);
        type(R.id.change_password_edt_current, DEMO_PASSWORD);
        type(R.id.change_password_edt_new, "Newpass12");
        type(R.id.change_password_edt_confirm, "Newpass12");
        assertEquals(activity.getString(R.string.cpw_api_code_0), submit());
        confirmAndExpectLogin();

        // Only the new password is used here, so the login also proves the change reached the
        // server.
        logIn(DEMO_EMAIL, "Newpass12");
        assertTrue(UserUtil.getInstance(activity).isLogin());
    }

    private String msg(int id) {
        return activity.getString(id);
    }

    /**
     * The messages are joined with "\n" and no leading newline, so two ids give "first\nsecond".
     * This matches the dialog's one failed check per line.
     */
    private String lines(int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) sb.append(sb.length() > 0 ? "\n" : "").append(msg(id));
        return sb.toString();
    }

    @Test
    public void changeEmailChecks() {
        openFromProfile(R.id.profile_rl_email);
        // With every field empty, all three blank errors come back together in field order.
        assertEquals(lines(R.string.err_email_blank, R.string.cpi_err_confirmemail_blank, R.string.err_password_blank), submit());
        confirmDialog();
        type(R.id.change_email_edt_email, "DEMO@example.com");
        type(R.id.change_email_edt_confirm, "other@example.com");
        type(R.id.change_email_edt_password, "short");
        // Three different local failures (same address as now, mismatched confirmation, bad
        // password format) appear in one dialog.
        assertEquals(lines(R.string.cpi_email_repeat, R.string.cpi_err_confirmemail_diff, R.string.err_password_format), submit());
        confirmDialog();
        // the current password is checked by the server
        type(R.id.change_email_edt_email, "alex@example.com");
        // The confirmation differs from the address only in letter case, yet the local checks
        // pass, since the reply is the server's 90196.
        type(R.id.change_email_edt_confirm, "Alex@Example.com");
        type(R.id.change_email_edt_password, "Wrong1234");
        // Server codes are shown by filling the code's number into its message format.
        assertEquals(String.format(msg(R.string.api_code_90196), "90196"), submit());
        confirmDialog();
        // an address another member has
        type(R.id.change_email_edt_email, "friend@example.com");
        type(R.id.change_email_edt_confirm, "friend@example.com");
        type(R.id.change_email_edt_password, DEMO_PASSWORD);
        assertEquals(String.format(msg(R.string.cpi_api_code_90225), "90225"), submit());
    }

    @Test
    public void changePhoneChecks() {
        openFromProfile(R.id.profile_rl_phone);
        assertEquals(lines(R.string.err_phone_blank, R.string.csi_err_confirmtel_blank, R.string.err_password_blank), submit());
        confirmDialog();
        type(R.id.change_phone_edt_phone, "91234567");
        type(R.id.change_phone_edt_confirm_phone, "91234568");
        type(R.id.change_phone_edt_password, DEMO_PASSWORD);
        // The password is valid this time, so the dialog holds just two lines.
        assertEquals(lines(R.string.cpi_phone_repeat, R.string.csi_err_confirmtel_diff), submit());
        confirmDialog();
        type(R.id.change_phone_edt_phone, "98765432");
        type(R.id.change_phone_edt_confirm_phone, "98765432");
        type(R.id.change_phone_edt_password, "Wrong1234");
        assertEquals(String.format(msg(R.string.api_code_90196), "90196"), submit());
        confirmDialog();
        // a number another member has
        type(R.id.change_phone_edt_phone, "61234567");
        type(R.id.change_phone_edt_confirm_phone, "61234567");
        type(R.id.change_phone_edt_password, DEMO_PASSWORD);
        assertEquals(String.format(msg(R.string.cpi_api_code_90315), "90315"), submit());
    }

    @Test
    public void changePasswordChecks() {
        openFromProfile(R.id.profile_rl_password);
        assertEquals(lines(R.string.cpw_err_currentpassword_blank, R.string.cpw_err_newpassword_blank,
                R.string.cpw_err_confirmpassword_blank), submit());
        confirmDialog();
        type(R.id.change_password_edt_current, DEMO_PASSWORD);
        type(R.id.change_password_edt_new, DEMO_PASSWORD);
        type(R.id.change_password_edt_confirm, "Newpass12");
        // Two failures at once: the confirmation differs from the new password, and the new
        // password equals the current one.
        assertEquals(lines(R.string.cpw_err_confirmpassword_diff, R.string.cpw_err_newpassword_repeat), submit());
        confirmDialog();
        type(R.id.change_password_edt_new, "newpass");
        type(R.id.change_password_edt_confirm, "newpass");
        // The current field still holds DEMO_PASSWORD, and "newpass" matches its confirmation, so
        // only the format rule fails and the dialog has one line.
        assertEquals(msg(R.string.cpw_err_newpassword_format), submit());
        confirmDialog();
        type(R.id.change_password_edt_current, "Wrong1234");
        type(R.id.change_password_edt_new, "Newpass12");
        type(R.id.change_password_edt_confirm, "Newpass12");
        // All local checks pass; only the server can reject the wrong current password.
        assertEquals(String.format(msg(R.string.api_code_90196), "90196"), submit());
    }

    private void fillEmail() {
        type(R.id.change_email_edt_email, "alex@example.com");
        type(R.id.change_email_edt_confirm, "alex@example.com");
        type(R.id.change_email_edt_password, DEMO_PASSWORD);
    }

    private void fillPhone() {
        type(R.id.change_phone_edt_phone, "98765432");
        type(R.id.change_phone_edt_confirm_phone, "98765432");
        type(R.id.change_phone_edt_password, DEMO_PASSWORD);
    }

    /** Submits and returns each request of the change's chain as it comes back, marked when the busy overlay is still on. */
    private List<String> busyAfterEachStep() {
        // Earlier loads must finish first, or their finish events would be recorded with the
        // chain's.
        waitFor(AppTest::noRequestLeft);
        final View loading = activity.findViewById(R.id.loading_rl);
        final List<String> steps = new ArrayList<>();
        FansApplication.getInstance().getRequestQueue().addRequestFinishedListener(
                r -> steps.add(r.getTag() + (loading.getVisibility() == View.VISIBLE ? " busy" : "")));
        // submit returns only once the answering dialog is up, by which point every step of the
        // chain has been recorded.
        submit();
        return steps;
    }

    /**
     * Email and phone changes run the same four requests. The overlay stays on through login,
     * member info and the update, and is off once the resend has answered.
     */
    private static final List<String> CHAIN = Arrays.asList("LoginRequest busy", "GetMemberInfoRequest busy",
            "SetMemberInfoRequest busy", "ResendEmailRequest");

    @Test
    public void changeEmailStaysBusyUntilItsLastStepAnswers() {
        openFromProfile(R.id.profile_rl_email);
        fillEmail();
        assertEquals(CHAIN, busyAfterEachStep());
    }

    @Test
    public void changePhoneStaysBusyUntilItsLastStepAnswers() {
        openFromProfile(R.id.profile_rl_phone);
        fillPhone();
        assertEquals(CHAIN, busyAfterEachStep());
    }

    /** Submits, and leaves for the member card from the drawer as soon as the login step has answered. */
    private void submitAndLeave() {
        waitFor(AppTest::noRequestLeft);
        // A one-element array lets the lambda set the flag, and the flag makes the drawer switch
        // happen only on the first LoginRequest.
        final boolean[] left = {false};
        FansApplication.getInstance().getRequestQueue().addRequestFinishedListener(r -> {
            if (!left[0] && "LoginRequest".equals(r.getTag())) {
                left[0] = true;
                activity.onDrawerItemClick(R.string.drawer_card);
            }
        });
        activity.getWindow().getDecorView().findViewById(R.id.actionbar_update).performClick();
        // Waits both for the switch and for the queue to drain, so any remaining step has either
        // been sent or dropped.
        waitFor(() -> left[0] && noRequestLeft());
    }

    @Test
    public void leavingAChangeMidwayStopsItsChain() {
        openFromProfile(R.id.profile_rl_email);
        fillEmail();
        submitAndLeave();
        activity.onDrawerItemClick(R.string.drawer_profile);
        waitFor(() -> activity.findViewById(R.id.profile_rl_phone) != null);
        activity.findViewById(R.id.profile_rl_phone).performClick();
        fillPhone();
        submitAndLeave();
        assertTrue(activity.getActiveFragment() instanceof DashboardFragment);
        // Both changes were left right after their login step, so the stub sent neither an email
        // nor an SMS, and the Dashboard is what shows.
        assertTrue(StubServer.outbox().isEmpty());
    }

    /** Each named step, an earlier one each time, answers success without its data block; the change shows the general error. */
    private void generalErrorWithoutData(String... steps) {
        for (String step : steps) {
            // A success code "0" without a data block; after the dialog is confirmed, the same
            // filled form is submitted again for the next step.
            StubServer.answerBare(step, "0");
            assertEquals(String.format(msg(R.string.api_code_otherwise), "2002"), submit());
            confirmDialog();
        }
    }

    @Test
    public void changeEmailStepWithoutDataShowsTheGeneralError() {
        openFromProfile(R.id.profile_rl_email);
        fillEmail();
        generalErrorWithoutData("GetMemberInfo", "MemberLogin2");
    }

    @Test
    public void changePhoneStepWithoutDataShowsTheGeneralError() {
        openFromProfile(R.id.profile_rl_phone);
        fillPhone();
        generalErrorWithoutData("GetMemberInfo", "MemberLogin2");
    }

    @Test
    public void passwordReloginWithoutDataSendsToLogIn() {
        openFromProfile(R.id.profile_rl_password);
        // The bare answer is set before the call so that this re-login is the request that
        // receives it.
        StubServer.answerBare("MemberLogin2", "0");
        ((ChangePasswordFragment) activity.getActiveFragment()).sendReloginRequest();
        awaitLoginForExpiredSession(activity);
    }
}
