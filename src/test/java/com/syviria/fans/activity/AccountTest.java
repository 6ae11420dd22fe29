package com.syviria.fans.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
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

/** What the account tests share: taps, pickers, the next screen, registering, the outbox. */
public abstract class AccountTest extends AppTest {

    /** Taps the view with that id anywhere in the window (action bar buttons included). */
    static void tap(Activity activity, int id) {
        waitFor(() -> activity.getWindow().getDecorView().findViewById(id) != null);
        activity.getWindow().getDecorView().findViewById(id).performClick();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens a picker field, turns its wheel to the index and confirms. */
    static void pick(Activity activity, int fieldId, int pickerId, int index) {
        activity.findViewById(fieldId).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(pickerId)).setValue(index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The message of the dialog on screen. */
    static String dialogMessage() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Waits until the activity starts the given screen and opens it from that intent. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(cls, started[0]).setup().get();
    }

    /** Registers through RegistrationActivity (+852, 1 May, the first sex) and returns ConfirmEmail. */
    static ConfirmEmailActivity register(String email, String phone) {
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        type(reg, R.id.registration_edt_email, email);
        type(reg, R.id.registration_edt_phone, phone);
        type(reg, R.id.registration_edt_password, "Abcd1234");
        type(reg, R.id.registration_edt_name, "Carol Lee");
        pick(reg, R.id.registration_edt_month, R.id.npk, 5);
        pick(reg, R.id.registration_edt_day, R.id.npk, 1);
        pick(reg, R.id.registration_edt_sex, R.id.occupation_npk, 1);
        tap(reg, R.id.actionbar_next);
        tap(reg, R.id.tnc_btn_agree);
        return next(reg, ConfirmEmailActivity.class);
    }

    /** The last thing the server sent of that type ("SMS" or "Email"). */
    static StubServer.Sent lastSent(String type) {
        List<StubServer.Sent> out = StubServer.outbox();
        for (int i = out.size() - 1; i >= 0; i--) if (out.get(i).type.equals(type)) return out.get(i);
        throw new AssertionError("nothing sent by " + type);
    }

    /** Opens a link as the browser does, following redirects; returns the page address reached. */
    static String openLink(String link) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        c.getInputStream().close();
        return c.getURL().toString();
    }
}
