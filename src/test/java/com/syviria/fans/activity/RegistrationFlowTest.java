package com.syviria.fans.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syviria.fans.R;

import org.junit.Test;

public class RegistrationFlowTest extends AccountTest {
    @Test
    public void registerVerifyBothAndSignIn() throws Exception {
        ConfirmEmailActivity email = register("carol@example.com", "51234567");
        waitFor(() -> text(email, R.id.confirm_email_txt_status).equals(email.getString(R.string.confirm_status_no)));
        assertEquals("carol@example.com", text(email, R.id.confirm_email_txt_email));
        openLink(lastSent("Email").link);
        tap(email, R.id.confirm_email_img_refresh);
        ConfirmSmsActivity sms = next(email, ConfirmSmsActivity.class);
        String code = lastSent("SMS").code;
        for (int i = 0; i < 4; i++) type(sms, new int[] {R.id.confirm_sms_digit1, R.id.confirm_sms_digit2, R.id.confirm_sms_digit3, R.id.confirm_sms_digit4}[i], code.substring(i, i + 1));
        tap(sms, R.id.actionbar_next);
        ConfirmLoginActivity confirm = next(sms, ConfirmLoginActivity.class);
        tap(confirm, R.id.confirm_ll_login);
        tap(confirm, R.id.tnc_btn_agree);
        DrawerActivity drawer = next(confirm, DrawerActivity.class);
        waitFor(() -> visibleTexts(drawer.getWindow().getDecorView()).contains("Carol Lee"));
    }
}
