package com.syviria.fans.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.syviria.fans.AppTest;
import com.syviria.fans.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import stubserver.StubServer;

/** What the account tests share: taps, pickers, dialogs, the next screen, registering, the outbox. */
public abstract class AccountTest extends AppTest {

    /**
     * The four single-digit boxes of the SMS code, in order.
     */
    public static final int[] DIGITS = {R.id.confirm_sms_digit1, R.id.confirm_sms_digit2, R.id.confirm_sms_digit3, R.id.confirm_sms_digit4};

    /** Taps the view with that id anywhere in the window (action bar buttons included) once it shows. */
    public static void tap(Activity activity, int id) {
        View view = activity.getWindow().getDecorView();
        // The lookup runs on the decor view so action bar buttons are found. It waits because they
        // may only show after a layout.
        waitFor(() -> view.findViewById(id) != null && view.findViewById(id).isShown());
        view.findViewById(id).performClick();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the drawer row with that title. */
    public static void drawerRow(DrawerActivity drawer, int title) {
        ListView list = (ListView) drawer.findViewById(R.id.drawer_lv);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches on the item id, which is compared with the title's string id. Every matching
            // row is clicked.
            if (list.getAdapter().getItemId(i) == title) list.performItemClick(null, i, title);
        }
    }

    /** Opens a picker field, turns its wheel to the index and confirms. */
    public static void pick(Activity activity, int fieldId, int pickerId, int index) {
        activity.findViewById(fieldId).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(pickerId)).setValue(index);
        confirmDialog();
    }

    /**
     * The last dialog read. It is static, so it is shared by all tests in the process.
     */
    private static AlertDialog seen;

    /** Waits for a shown dialog not read before and returns its message. */
    public static String dialogMessage() {
        // Compared by identity, so a new dialog with the same message still counts as new.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != seen
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        seen = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(seen).getMessage().toString();
    }

    /** Waits until the activity starts the given screen and opens it from that intent. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call sees the next one.
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), started[0].getComponent().getClassName());
        // The new screen is built from the same intent, extras included.
        return Robolectric.buildActivity(cls, started[0]).setup().get();
    }

    /** Fills the registration form: e-mail, country code (picker index), phone, password, name, 1 May, the first sex. */
    public static void fillRegistration(RegistrationActivity reg, String email, int countryCode, String phone, String password) {
        type(reg, R.id.registration_edt_email, email);
        pick(reg, R.id.registration_txt_country_code, R.id.country_code_npk, countryCode);
        type(reg, R.id.registration_edt_phone, phone);
        type(reg, R.id.registration_edt_password, password);
        type(reg, R.id.registration_edt_name, "Carol Lee");
        pick(reg, R.id.registration_edt_month, R.id.npk, 5);
        pick(reg, R.id.registration_edt_day, R.id.npk, 1);
        pick(reg, R.id.registration_edt_sex, R.id.occupation_npk, 1);
    }

    /** Registers a +852 member with password Abcd1234 and returns ConfirmEmail once it has logged in. */
    public static ConfirmEmailActivity register(String email, String phone) {
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        fillRegistration(reg, email, 0, phone, "Abcd1234");
        tap(reg, R.id.actionbar_next);
        // Agreeing to the terms sends the registration.
        tap(reg, R.id.tnc_btn_agree);
        ConfirmEmailActivity confirm = next(reg, ConfirmEmailActivity.class);
        // The unconfirmed status shows once the login after registering has come back.
        waitFor(() -> text(confirm, R.id.confirm_email_txt_status).equals(confirm.getString(R.string.confirm_status_no)));
        return confirm;
    }

    /** Registers, opens the mailed link and refreshes: the ConfirmSms screen that follows. */
    public static ConfirmSmsActivity registerAndVerifyEmail(String email, String phone) throws Exception {
        ConfirmEmailActivity confirm = register(email, phone);
        // Opening the link confirms the address on the server. The refresh then finds it
        // confirmed.
        openLink(lastSent("Email").link);
        tap(confirm, R.id.confirm_email_img_refresh);
        return next(confirm, ConfirmSmsActivity.class);
    }

    /** The last thing the server sent of that type ("SMS" or "Email"). */
    public static StubServer.Sent lastSent(String type) {
        List<StubServer.Sent> out = StubServer.outbox();
        // Searched from the end, so the newest entry of that type wins.
        for (int i = out.size() - 1; i >= 0; i--) if (out.get(i).type.equals(type)) return out.get(i);
        throw new AssertionError("nothing sent by " + type);
    }

    /** Opens a mailed link as the browser does; returns the done link it is sent on to, on the app's production host. */
    public static String openLink(String link) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        // Redirects are not followed, so the 302 and its Location header are read and the
        // production host is never loaded.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }
}
