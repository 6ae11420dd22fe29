/*
 * Checks that the done pages of mailed links, for email confirmation and for password reset, open
 * the app on the right screen with their message.
 */
package com.syviria.fans.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.syviria.fans.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class InvokeActivityTest extends AccountTest {

    /** Hands the done link on as the browser does: starts the activity the package manager resolves it to. */
    private static Activity openInApp(String done) throws Exception {
        // Resolving through the package manager exercises the manifest's intent filters rather
        // than a hand-picked class. A null result fails, with the link as the message.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(done)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull(done, info);
        view.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), view).setup().get();
    }

    @Test
    public void mailedLinksDonePagesOpenTheAppWithTheirMessages() throws Exception {
        register("kim@example.com", "59012345");
        // Opens the confirmation link, then hands its done link to the app, which lands on the SMS
        // screen with the confirmation message.
        ConfirmSmsActivity sms = next(openInApp(openLink(lastSent("Email").link)), ConfirmSmsActivity.class);
        assertEquals(sms.getString(R.string.confirm_email_invoke), dialogMessage());
        confirmDialog();
        // After the dialog is confirmed, the test waits for loading to end. The SMS status still
        // reads not confirmed.
        waitFor(() -> !sms.findViewById(R.id.loading_rl).isShown());
        assertEquals(sms.getString(R.string.confirm_status_no), text(sms, R.id.confirm_sms_txt_status));

        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        type(forget, R.id.forget_password_edt_email, DEMO_EMAIL);
        tap(forget, R.id.actionbar_submit);
        tap(forget, R.id.forget_password_btn_success);
        // The reset done link opens the drawer screen with its own message.
        DrawerActivity drawer = next(openInApp(openLink(lastSent("Email").link)), DrawerActivity.class);
        assertEquals(drawer.getString(R.string.forget_password_invoke), dialogMessage());
    }
}
