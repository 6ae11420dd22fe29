/*
 * Tests the Profile screen reached from the drawer. Members edit the personal and promotion
 * panels, save through the action bar's update button, then reopen the screen to see that the
 * server kept the changes. Local checks refuse a blank name and an impossible birthday. The open
 * panels must survive a recreated activity, a configuration change and taps made before loading
 * ends. openProfile treats the expected name as the sign that loading is done. update waits for
 * the update button to be shown before tapping it, and pick sets the NumberPicker in the dialog a
 * field opens and confirms it.
 */
package com.syviria.fans.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.syviria.fans.AppTest;
import com.syviria.fans.R;
import com.syviria.fans.activity.DrawerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

public class ProfileTest extends ScreenTest {

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens Profile from the drawer and waits for the member's name. */
    private void openProfile(final String name) {
        activity.onDrawerItemClick(R.string.drawer_profile);
        // The name showing is the sign that the profile has loaded; the null check covers the
        // screen not yet being inflated.
        waitFor(() -> activity.findViewById(R.id.profile_txt_name) != null && text(R.id.profile_txt_name).equals(name));
    }

    /** Presses the action bar's update button, shown while a panel is open. */
    private void update() {
        final View decor = activity.getWindow().getDecorView();
        // isShown rather than a lookup alone, since the button is only shown while a panel is
        // open.
        waitFor(() -> decor.findViewById(R.id.actionbar_update) != null && decor.findViewById(R.id.actionbar_update).isShown());
        decor.findViewById(R.id.actionbar_update).performClick();
    }

    /** Picks a value in the number picker that tapping the field opens. */
    private void pick(int field, int value) {
        activity.findViewById(field).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.npk)).setValue(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void memberEditsBothPanelsAndSaves() {
        startApp(true);
        openProfile("Alex Chan");
        // State before editing: a birthday of 05-20 and the SMS promotion declined.
        assertEquals("05-20", text(R.id.profile_txt_dob));
        assertEquals(activity.getString(R.string.common_decline), text(R.id.profile_txt_promote_sms));
        activity.findViewById(R.id.profile_btn_personal).performClick();
        ((EditText) activity.findViewById(R.id.profile_edt_name)).setText("Alex Chan Tai Man");
        activity.findViewById(R.id.profile_btn_promotion).performClick();
        // The tap turns SMS promotion from declined to accepted.
        activity.findViewById(R.id.profile_swt_sms).performClick();
        update();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.err_profile_update), dialogMessage());
        confirmDialog();

        // the server keeps them: the profile loads them again
        activity.onDrawerItemClick(R.string.drawer_card);
        openProfile("Alex Chan Tai Man");
        assertEquals(activity.getString(R.string.common_accept), text(R.id.profile_txt_promote_sms));
        assertEquals("05-20", text(R.id.profile_txt_dob));
    }

    @Test
    public void blankNameAndBadBirthdayAreRefused() {
        // the friend never gave a birthday, so month and day can be picked
        logIn("friend@example.com", "Friend12");
        startApp(false);
        openProfile("Billy Wong");
        activity.findViewById(R.id.profile_btn_personal).performClick();
        ((EditText) activity.findViewById(R.id.profile_edt_name)).setText("");
        update();
        // Both errors come in one dialog, joined by a newline: the blank name and the missing
        // birthday.
        assertEquals(activity.getString(R.string.err_name_blank) + "\n" + activity.getString(R.string.err_dob_blank), dialogMessage());
        confirmDialog();

        ((EditText) activity.findViewById(R.id.profile_edt_name)).setText("Billy Wong");
        // Month 2 with day 30 is no real date, so it is refused with the format error, not the
        // blank one.
        pick(R.id.profile_edt_month, 2);
        pick(R.id.profile_edt_day, 30);
        update();
        assertEquals(activity.getString(R.string.err_dob_format), dialogMessage());
        confirmDialog();

        // 29 February is a birthday (the year kept is a leap year)
        pick(R.id.profile_edt_day, 29);
        update();
        // Polled, because the save answers asynchronously.
        waitFor(() -> activity.getString(R.string.err_profile_update).equals(dialogMessage()));
    }

    @Test
    public void editButtonsWorkBeforeTheProfileHasLoaded() {
        startApp(true);
        activity.onDrawerItemClick(R.string.drawer_profile);
        // Both panels are opened before the load finishes; the check below needs them still shown
        // once the name has loaded.
        activity.findViewById(R.id.profile_btn_personal).performClick();
        activity.findViewById(R.id.profile_btn_promotion).performClick();
        openProfile("Alex Chan");
        assertTrue(activity.findViewById(R.id.profile_ll_personal).isShown() && activity.findViewById(R.id.profile_ll_promotion).isShown());
    }

    /** Opens the personal panel; the update button is then pressed after the change and the profile saves. */
    private void panelOpenThrough(Runnable change) {
        openProfile("Alex Chan");
        activity.findViewById(R.id.profile_btn_personal).performClick();
        // The change runs with the panel open, and the saved state must keep it open.
        change.run();
        // The screen must come back showing the name before the update is pressed.
        openProfile("Alex Chan");
        waitFor(AppTest::noRequestLeft);   // the name shows from the saved state before the reload sets the birthday
        update();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && activity.getString(R.string.err_profile_update).equals(dialogMessage()));
    }

    @Test
    public void openPanelSurvivesTheActivityBeingRecreated() {
        logIn(DEMO_EMAIL, DEMO_PASSWORD);
        final ActivityController<DrawerActivity> controller = Robolectric.buildActivity(DrawerActivity.class).setup();
        activity = controller.get();
        // recreate gives a new activity, so the field is reassigned inside the runnable for the
        // later helpers to use.
        panelOpenThrough(() -> activity = controller.recreate().get());
    }

    @Test
    public void openPanelSurvivesAConfigurationChange() {
        startApp(true);
        // Passes the current configuration, so only the screen's handling of the change call is
        // exercised.
        panelOpenThrough(() -> activity.onConfigurationChanged(activity.getResources().getConfiguration()));
    }

    @Test
    public void profileWithoutDataShowsTheGeneralErrorAndReloginWithoutDataSendsToLogIn() {
        startApp(true);
        // The profile's GetMemberInfo call answers code 0 without a data block, which the app
        // reports as code 2002 in a dialog.
        StubServer.answerBare("GetMemberInfo", "0");
        activity.onDrawerItemClick(R.string.drawer_profile);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(String.format(activity.getString(R.string.api_code_otherwise), "2002"), dialogMessage());
        confirmDialog();

        expireSessionAndAnswerLoginBare(activity);   // back on the Dashboard, its calls come back first
        activity.onDrawerItemClick(R.string.drawer_profile);
        awaitLoginForExpiredSession(activity);
    }
}
