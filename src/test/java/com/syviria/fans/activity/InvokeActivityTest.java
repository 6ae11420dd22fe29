package com.syviria.fans.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.syviria.fans.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InvokeActivityTest extends AccountTest {

    @Test
    public void verificationDonePageOpensConfirmSmsWithItsMessage() throws Exception {
        register("kim@example.com", "59012345");
        String page = openLink(lastSent("Email").link)[0];
        InvokeActivity invoke = Robolectric.buildActivity(InvokeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(page))).setup().get();
        ConfirmSmsActivity sms = next(invoke, ConfirmSmsActivity.class);
        assertEquals(sms.getString(R.string.confirm_email_invoke), dialogMessage());
        confirmDialog();
        waitFor(() -> !sms.findViewById(R.id.loading_rl).isShown());
        assertEquals(sms.getString(R.string.confirm_status_no), text(sms, R.id.confirm_sms_txt_status));
    }
}
