/*
 * Drives the login, registration, forgot-password and confirmation screens with bad or conflicting
 * input, then compares the dialog each shows with the app's own strings. Each private helper
 * builds a fresh screen, fills it in, presses its action and returns the dialog text. Refusals
 * from the server are checked as the string for that code, with the code number filled in.
 */
package com.syviria.fans.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syviria.fans.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The checks the account screens make before and after asking the server. */
public class AccountErrorsTest extends AccountTest {

    private static String loginErrors(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_edt_email, email);
        type(login, R.id.login_edt_password, password);
        tap(login, R.id.login_ll_login);
        return dialogMessage();
    }

    private static String registrationErrors(String email, int countryCode, String phone, String password) {
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        fillRegistration(reg, email, countryCode, phone, password);
        tap(reg, R.id.actionbar_next);
        // The terms panel appears only on some paths, so it is agreed to only when shown. Either
        // way, the dialog is read afterwards.
        if (reg.findViewById(R.id.tnc_rl).isShown()) tap(reg, R.id.tnc_btn_agree);
        return dialogMessage();
    }

    private static String forgetErrors(String email) {
        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        type(forget, R.id.forget_password_edt_email, email);
        tap(forget, R.id.actionbar_submit);
        return dialogMessage();
    }

    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void emailMustBeGivenAndWellFormed() {
        // When both fields are blank, the two messages come in one dialog, email first, joined by
        // a newline.
        assertEquals(s(R.string.err_email_blank) + "\n" + s(R.string.err_password_blank), loginErrors("", ""));
        assertEquals(s(R.string.err_email_format), loginErrors("demo@example", DEMO_PASSWORD));
        assertTrue(registrationErrors("", 0, "51234567", "Abcd1234").startsWith(s(R.string.err_email_blank)));
        assertTrue(registrationErrors("demo@@example.com", 0, "51234567", "Abcd1234").startsWith(s(R.string.err_email_format)));
        assertEquals(s(R.string.err_email_format), forgetErrors("demo.example.com"));
        // This address passes the local format check, so the dialog carries the server's answer
        // code 90194.
        assertEquals(String.format(s(R.string.fpw_api_code_90194), "90194"), forgetErrors("nobody@example.com"));
    }

    @Test
    public void passwordRules() {
        // A known email with a wrong password passes the local checks and fails at the server with
        // 90196.
        assertEquals(String.format(s(R.string.api_code_90196), "90196"), loginErrors(DEMO_EMAIL, "Demo12345"));
        assertEquals(s(R.string.err_password_blank), registrationErrors("new@example.com", 0, "51234567", ""));
        // Each of these fails in one way where Abcd1234 passes: no capital, no lowercase letter,
        // no digit, seven characters, eleven characters, a hyphen. The password is passed as the
        // assert message, so a failure names it.
        for (String bad : new String[] {"abcd1234", "ABCD1234", "Abcdefgh", "Abc1234", "Abcd123456x", "Abcd-1234"}) {
            assertEquals(bad, s(R.string.err_password_format), registrationErrors("new@example.com", 0, "51234567", bad));
        }
    }

    @Test
    public void phoneRulesFollowTheCountryCode() throws Exception {
        String phoneError = s(R.string.err_phone_blank);
        assertEquals(phoneError, registrationErrors("new@example.com", 0, "", "Abcd1234"));
        // With country code index 0, a number starting with 3 and an eleven-digit number both
        // fail. Under index 1, a number starting with 129 fails, while 13912345678 passes, as the
        // next check (where only the password is bad) shows.
        assertEquals(phoneError, registrationErrors("new@example.com", 0, "31234567", "Abcd1234"));
        assertEquals(phoneError, registrationErrors("new@example.com", 0, "13912345678", "Abcd1234"));
        assertEquals(phoneError, registrationErrors("new@example.com", 1, "12912345678", "Abcd1234"));
        assertFalse(registrationErrors("new@example.com", 1, "13912345678", "x").contains(phoneError));
        // The same rule holds on the SMS screen: after choosing no reply, a seven-digit number is
        // refused on resend.
        ConfirmSmsActivity sms = registerAndVerifyEmail("lea@example.com", "51112222");
        tap(sms, R.id.confirm_sms_btn_noreply);
        type(sms, R.id.confirm_sms_edt_phone, "5111222");
        tap(sms, R.id.confirm_sms_btn_resend);
        assertEquals(phoneError, dialogMessage());
    }

    @Test
    public void wrongSmsCodeIsRefused() throws Exception {
        ConfirmSmsActivity sms = registerAndVerifyEmail("max@example.com", "52223333");
        // Picks a code sure to differ from the one sent, then types it one digit per box.
        String wrong = lastSent("SMS").code.equals("0000") ? "1111" : "0000";
        for (int i = 0; i < 4; i++) type(sms, DIGITS[i], wrong.substring(i, i + 1));
        tap(sms, R.id.actionbar_next);
        // Code 91004 has no string of its own, so the general message shows it. The status stays
        // at not confirmed.
        assertEquals(String.format(s(R.string.api_code_otherwise), "91004"), dialogMessage());
        assertEquals(s(R.string.confirm_status_no), text(sms, R.id.confirm_sms_txt_status));
    }

    @Test
    public void takenEmailOrPhoneIsRefused() {
        assertEquals(String.format(s(R.string.api_code_90225), "90225"), registrationErrors(DEMO_EMAIL, 0, "51234567", "Abcd1234"));
        // The email is accepted here, and the number is refused by the server with 90315.
        assertEquals(String.format(s(R.string.api_code_90315), "90315"), registrationErrors("new@example.com", 0, "91234567", "Abcd1234"));
        // Changing the address on the email screen to a taken one is refused with the same 90225,
        // and the displayed address stays unchanged.
        ConfirmEmailActivity confirm = register("ned@example.com", "53334444");
        tap(confirm, R.id.confirm_email_btn_noreply);
        type(confirm, R.id.confirm_email, "friend@example.com");
        tap(confirm, R.id.confirm_email_btn_resend);
        assertEquals(String.format(s(R.string.api_code_90225), "90225"), dialogMessage());
        assertEquals("ned@example.com", text(confirm, R.id.confirm_email_txt_email));
    }
}
