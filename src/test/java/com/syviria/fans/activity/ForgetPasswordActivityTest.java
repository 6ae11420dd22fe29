package com.syviria.fans.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.syviria.fans.R;
import com.syviria.fans.util.UserUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        String[] page = openLink(lastSent("Email").link);
        Matcher pw = Pattern.compile("<b>(\\w+)</b>").matcher(page[1]);
        assertTrue(pw.find());
        InvokeActivity invoke = Robolectric.buildActivity(InvokeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(page[0]))).setup().get();
        next(invoke, DrawerActivity.class);
        assertEquals(invoke.getString(R.string.forget_password_invoke), dialogMessage());
        assertTrue(UserUtil.getInstance(logIn(DEMO_EMAIL, pw.group(1))).isLogin());
    }
}
