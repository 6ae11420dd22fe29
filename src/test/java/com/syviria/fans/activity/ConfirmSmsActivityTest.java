/*
 * Covers the SMS confirmation screen that follows registration and email verification: resending
 * the code, changing the number, and keeping the picked country code when the screen is recreated.
 */
package com.syviria.fans.activity;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.syviria.fans.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ConfirmSmsActivityTest extends AccountTest {

    @Test
    public void resendsTheCodeToTheSameNumberOnceInTenMinutes() throws Exception {
        ConfirmSmsActivity sms = registerAndVerifyEmail("hal@example.com", "56789012");
        tap(sms, R.id.confirm_sms_btn_noreply);
        tap(sms, R.id.confirm_sms_btn_resend);
        assertEquals(sms.getString(R.string.smv_api_code_0), dialogMessage());
        // The code is sent to the country code followed by the number, with no plus sign: 852 then
        // 56789012 for the default choice.
        assertEquals("85256789012", lastSent("SMS").to);
        tap(sms, R.id.confirm_sms_btn_noreply);
        tap(sms, R.id.confirm_sms_btn_resend);
        assertEquals(sms.getString(R.string.smv_err_resend_timelimit), dialogMessage());
    }

    @Test
    public void changesTheNumberAndGoesThroughConfirmEmailBackToIt() throws Exception {
        ConfirmSmsActivity sms = registerAndVerifyEmail("ivy@example.com", "57890123");
        tap(sms, R.id.confirm_sms_btn_noreply);
        // Picks entry 1 of the country code picker, which shows as +86.
        pick(sms, R.id.confirm_sms_btn_country_code, R.id.country_code_npk, 1);
        type(sms, R.id.confirm_sms_edt_phone, "13812345678");
        tap(sms, R.id.confirm_sms_btn_resend);
        // Changing the number sends the app back through the email screen, and the code goes to
        // the new number, written as 86 followed by it.
        ConfirmEmailActivity email = next(sms, ConfirmEmailActivity.class);
        assertEquals("8613812345678", lastSent("SMS").to);
        ConfirmSmsActivity again = next(email, ConfirmSmsActivity.class);
        // On the way back, the screen shows the new code and number.
        assertEquals("+86 13812345678", text(again, R.id.confirm_sms_txt_country_code) + " " + text(again, R.id.confirm_sms_txt_phone));
    }

    @Test
    public void keepsThePickedCountryCodeWhenRecreated() throws Exception {
        ConfirmSmsActivity sms = registerAndVerifyEmail("joy@example.com", "58901234");
        tap(sms, R.id.confirm_sms_btn_noreply);
        pick(sms, R.id.confirm_sms_btn_country_code, R.id.country_code_npk, 1);
        type(sms, R.id.confirm_sms_edt_phone, "13812345678");
        Bundle state = new Bundle();
        // The saved state goes to a fresh activity, so the picked code and the typed number must
        // come back from the bundle and not from the old instance.
        sms.onSaveInstanceState(state);
        ConfirmSmsActivity again = Robolectric.buildActivity(ConfirmSmsActivity.class).setup(state).get();
        assertEquals("+86 13812345678", text(again, R.id.confirm_sms_btn_country_code) + " " + text(again, R.id.confirm_sms_edt_phone));
    }
}
