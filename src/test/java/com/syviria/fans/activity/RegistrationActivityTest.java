/*
 * Fills in RegistrationActivity, agrees to the terms, and then reads the new member back from the
 * server through ApiHelper. This checks what the form actually sent. One test also switches the
 * form's language, promotion switches and birth year picker. Each test has to wait twice: first
 * for registration to store an access token, then for the member info callback.
 */
package com.syviria.fans.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syviria.fans.R;
import com.syviria.fans.api.ApiHelper;
import com.syviria.fans.api.membership.GetMemberInfoResponse;
import com.syviria.fans.util.UserUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RegistrationActivityTest extends AccountTest {

    @Test
    public void registersWithPickersPromotionsAndLanguage() {
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class).setup();
        RegistrationActivity reg = controller.get();
        fillRegistration(reg, "dora@example.com", 1, "13912345678", "Abcd1234");
        // The three channel switches are turned on here, and the final assertion expects promotion
        // and all three channels to be set.
        reg.findViewById(R.id.registration_swt_sms).performClick();
        reg.findViewById(R.id.registration_swt_email).performClick();
        reg.findViewById(R.id.registration_swt_phone).performClick();
        // The title is kept in the first language so the language switch can be proven by a
        // changed title.
        String english = reg.getTitle().toString();
        reg.findViewById(R.id.registration_swt_language2).performClick();
        // Idling the main looper lets the language change take effect. controller.get() then
        // returns whatever activity the controller holds now.
        shadowOf(Looper.getMainLooper()).idle();
        RegistrationActivity zh = controller.get();
        assertNotEquals(english, zh.getTitle().toString());
        // The name typed before the language change must still be there afterwards.
        assertEquals("Carol Lee", text(zh, R.id.registration_edt_name));
        tap(zh, R.id.actionbar_next);
        tap(zh, R.id.tnc_btn_agree);
        ConfirmEmailActivity email = next(zh, ConfirmEmailActivity.class);
        // The access token stays empty until registration has finished in the background, and
        // member info cannot be requested before then.
        waitFor(() -> !UserUtil.getInstance(email).getLoginInfo().getAccessToken().isEmpty());
        UserUtil.LoginInfo li = UserUtil.getInstance(email).getLoginInfo();
        // A one-element array lets the callback lambda store the response. The error callback does
        // nothing, so a failed request leaves got[0] null.
        GetMemberInfoResponse[] got = new GetMemberInfoResponse[1];
        new ApiHelper(email).getMemberInfo(li.getMemberId(), li.getAccessToken(), r -> got[0] = r, e -> { });
        waitFor(() -> got[0] != null);
        GetMemberInfoResponse.MemberCardResponseData.MemberInfo info = got[0].getData().getMemberInfo();
        // The country code comes from the stored login info, and the phone number comes from the
        // server's member info.
        assertEquals("+86 13912345678", li.getCountryCode() + " " + info.getPhone());
        // The date of birth is formatted as yyyy-MM-dd and joined to the sex value by a space.
        assertEquals("1904-05-01 1", info.getDob().toString("yyyy-MM-dd") + " " + info.getSex());
        assertTrue(info.isPromotion() && info.isPromotionSms() && info.isPromotionEmail() && info.isPromotionPhone());
        assertEquals("zh_BigCN", info.getMemberDefLanguage());
    }

    @Test
    public void sendsThePickedBirthYear() {
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        fillRegistration(reg, "lou@example.com", 0, "55556666", "Abcd1234");
        // Picks 91 in the picker npk opened from the year field, and the next line expects the
        // field to show 1990.
        pick(reg, R.id.registration_edt_year, R.id.npk, 91);
        assertEquals("1990", text(reg, R.id.registration_edt_year));
        tap(reg, R.id.actionbar_next);
        tap(reg, R.id.tnc_btn_agree);
        ConfirmEmailActivity email = next(reg, ConfirmEmailActivity.class);
        waitFor(() -> !UserUtil.getInstance(email).getLoginInfo().getAccessToken().isEmpty());
        UserUtil.LoginInfo li = UserUtil.getInstance(email).getLoginInfo();
        GetMemberInfoResponse[] got = new GetMemberInfoResponse[1];
        new ApiHelper(email).getMemberInfo(li.getMemberId(), li.getAccessToken(), r -> got[0] = r, e -> { });
        waitFor(() -> got[0] != null);
        // Only the year differs from the other test. The month and day stay 05-01.
        assertEquals("1990-05-01", got[0].getData().getMemberInfo().getDob().toString("yyyy-MM-dd"));
    }
}
