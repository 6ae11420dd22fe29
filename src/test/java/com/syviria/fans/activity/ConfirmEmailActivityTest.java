/*
 * Exercises the email confirmation screen that register leads to: resending the link, correcting
 * the address, and refusing a malformed one. lastSent("Email") gives the newest sent email's
 * address and link.
 */
package com.syviria.fans.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.syviria.fans.R;

import org.junit.Test;

public class ConfirmEmailActivityTest extends AccountTest {

    @Test
    public void resendsTheLinkOnceInTenMinutes() {
        ConfirmEmailActivity confirm = register("fay@example.com", "54567890");
        String first = lastSent("Email").link;
        tap(confirm, R.id.confirm_email_btn_noreply);
        // No reply opens the resend form, and each resend goes through it again.
        tap(confirm, R.id.confirm_email_btn_resend);
        assertEquals(confirm.getString(R.string.emv_api_code_0), dialogMessage());
        assertEquals("fay@example.com", lastSent("Email").to);
        // A resend issues a new link rather than sending the first one again.
        assertNotEquals(first, lastSent("Email").link);
        tap(confirm, R.id.confirm_email_btn_noreply);
        tap(confirm, R.id.confirm_email_btn_resend);
        // A second resend straight after the first is refused with the time-limit message.
        assertEquals(confirm.getString(R.string.emv_err_resend_timelimit), dialogMessage());
    }

    @Test
    public void correctsTheAddressThenVerifiesTheNewOne() throws Exception {
        ConfirmEmailActivity confirm = register("gus@exmaple.com", "55678901");
        tap(confirm, R.id.confirm_email_btn_noreply);
        type(confirm, R.id.confirm_email, "gus@example.com");
        tap(confirm, R.id.confirm_email_btn_resend);
        assertEquals(confirm.getString(R.string.emv_api_code_0), dialogMessage());
        assertEquals("gus@example.com", text(confirm, R.id.confirm_email_txt_email));
        assertEquals("gus@example.com", lastSent("Email").to);
        // Opening the link sent to the corrected address confirms it, so refresh moves on to the
        // SMS screen.
        openLink(lastSent("Email").link);
        tap(confirm, R.id.confirm_email_img_refresh);
        next(confirm, ConfirmSmsActivity.class);
    }

    @Test
    public void refusesAMalformedAddress() {
        ConfirmEmailActivity confirm = register("kim@example.com", "54445555");
        tap(confirm, R.id.confirm_email_btn_noreply);
        type(confirm, R.id.confirm_email, "kim@example");
        tap(confirm, R.id.confirm_email_btn_resend);
        // The format check stops it before anything is sent, so the shown address stays the
        // registered one.
        assertEquals(confirm.getString(R.string.err_email_format), dialogMessage());
        assertEquals("kim@example.com", text(confirm, R.id.confirm_email_txt_email));
    }
}
