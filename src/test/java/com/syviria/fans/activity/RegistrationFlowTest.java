/*
 * Runs the whole sign-up path and checks that ConfirmLoginActivity reports an incomplete login
 * reply as the general error. The path goes from registration through email and SMS verification
 * and a confirmed login to the drawer showing the member's name. The second test logs in first and
 * then makes the stub server answer MemberLogin2 without its data block.
 */
package com.syviria.fans.activity;

import static org.junit.Assert.assertEquals;

import com.syviria.fans.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

public class RegistrationFlowTest extends AccountTest {
    @Test
    public void registerVerifyBothAndSignInOnTheDashboard() throws Exception {
        // Returns the ConfirmSmsActivity reached once the email has been verified.
        ConfirmSmsActivity sms = registerAndVerifyEmail("carol@example.com", "51234567");
        assertEquals("+852 51234567", text(sms, R.id.confirm_sms_txt_country_code) + " " + text(sms, R.id.confirm_sms_txt_phone));
        String code = lastSent("SMS").code;
        // The SMS code goes in one character per box, and DIGITS holds the four box ids. The code
        // therefore needs at least four characters.
        for (int i = 0; i < 4; i++) type(sms, DIGITS[i], code.substring(i, i + 1));
        tap(sms, R.id.actionbar_next);
        ConfirmLoginActivity confirm = next(sms, ConfirmLoginActivity.class);
        assertEquals("carol@example.com", text(confirm, R.id.confirm_login_txt_email));
        tap(confirm, R.id.confirm_ll_login);
        tap(confirm, R.id.tnc_btn_agree);
        DrawerActivity drawer = next(confirm, DrawerActivity.class);
        // The name only appears once the drawer has loaded the member's data, so the test waits
        // for it.
        waitFor(() -> visibleTexts(drawer.getWindow().getDecorView()).contains("Carol Lee"));
    }

    @Test
    public void confirmLoginTakesAGoodLoginWithoutItsDataBlockAsTheGeneralError() {
        logIn(DEMO_EMAIL, DEMO_PASSWORD);
        ConfirmLoginActivity confirm = Robolectric.buildActivity(ConfirmLoginActivity.class).setup().get();
        // MemberLogin2 is answered with a bare reply carrying "0". The expected dialog is the
        // general error text with 2002 formatted into it.
        StubServer.answerBare("MemberLogin2", "0");
        tap(confirm, R.id.confirm_ll_login);
        tap(confirm, R.id.tnc_btn_agree);
        assertEquals(confirm.getString(R.string.api_code_otherwise, "2002"), dialogMessage());
    }
}
