/*
 * Reads and writes a signed-in member's login details, membership card data and a few profile
 * fields in the app's default SharedPreferences. getInstance wraps a Context. getLoginInfo and
 * getCardInfo each build a fresh LoginInfo or CardInfo snapshot from fixed keys, falling back to
 * empty, zero or false defaults. Every update method writes its group of keys through one editor
 * and returns the result of commit(). isLogin derives the signed-in state from three of those
 * keys, and clear resets most login, card and member keys; nothing is cached between calls, so
 * every read sees the last committed write.
 */
package com.syviria.fans.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

public class UserUtil {
    /**
     * Log tag; only getLoginInfo uses it, and it logs just the method name, never the stored
     * values.
     */
    private static final String TAG = UserUtil.class.getSimpleName();

    /**
     * Used only to reach the default SharedPreferences on each call, so separate instances built
     * from the same app read and write the same data.
     */
    private Context context;

    private UserUtil(Context context) {
        this.context = context;
    }

    /**
     * Returns a new wrapper on every call rather than a shared one; this costs little because all
     * state lives in preferences.
     */
    public static UserUtil getInstance(Context context) {
        return new UserUtil(context);
    }

    /**
     * Keys that were never written come back as "", 0 or false, so a fresh install yields an
     * all-empty LoginInfo. PREF_LOGIN_SCREEN_EMAIL is not read here.
     */
    public LoginInfo getLoginInfo() {
        LoginInfo loginInfo = new LoginInfo();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        loginInfo.email = prefs.getString("PREF_LOGIN_EMAIL", "");
        loginInfo.password = prefs.getString("PREF_LOGIN_PASSWORD", "");

        LogUtil.d(TAG, "getLoginInfo");

        loginInfo.countryCode = prefs.getString("PREF_LOGIN_COUNTRY_CODE", "");
        loginInfo.phone = prefs.getString("PREF_LOGIN_PHONE", "");
        loginInfo.keepEmail = prefs.getBoolean("PREF_LOGIN_KEEP_EMAIL", false);
        loginInfo.keepSession = prefs.getBoolean("PREF_LOGIN_KEEP_SESSION", false);
        loginInfo.accessToken = prefs.getString("PREF_LOGIN_ACCESS_TOKEN", "");
        loginInfo.memberToken = prefs.getString("PREF_LOGIN_MEMBER_TOKEN", "");
        // A stored id of 0 is indistinguishable from "never written", since 0 is also the default.
        loginInfo.memberId = prefs.getInt("PREF_LOGIN_MEMBER_ID", 0);
        loginInfo.cardId = prefs.getString("PREF_LOGIN_CARD_ID", "");
        loginInfo.emailValid = prefs.getBoolean("PREF_LOGIN_EMAIL_VALID", false);
        loginInfo.smsValid = prefs.getBoolean("PREF_LOGIN_SMS_VALID", false);

        return loginInfo;
    }

    /**
     * Overwrites only the email key; password, tokens and flags keep their previous values.
     */
    public boolean updateLoginInfo(String email) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("PREF_LOGIN_EMAIL", email);

        return editor.commit();
    }

    /**
     * Country code and phone go into one editor so a single commit stores both.
     */
    public boolean updateLoginInfo(String countryCode, String phone) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("PREF_LOGIN_COUNTRY_CODE", countryCode);
        editor.putString("PREF_LOGIN_PHONE", phone);

        return editor.commit();
    }

    /**
     * PREF_LOGIN_EMAIL always receives the email, while PREF_LOGIN_SCREEN_EMAIL receives it only
     * when keepEmail is true. For example, with keepEmail false the screen key becomes "" but the
     * login email is still saved.
     */
    public boolean updateLoginInfo(String email, String password, boolean keepEmail, boolean keepSession) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        if(keepEmail) {
            editor.putString("PREF_LOGIN_SCREEN_EMAIL", email);
        }
        else {
            editor.putString("PREF_LOGIN_SCREEN_EMAIL", "");
        }
        editor.putString("PREF_LOGIN_EMAIL", email);
        editor.putString("PREF_LOGIN_PASSWORD", password);
        editor.putBoolean("PREF_LOGIN_KEEP_EMAIL", keepEmail);
        editor.putBoolean("PREF_LOGIN_KEEP_SESSION", keepSession);

        return editor.commit();
    }

    /**
     * Stores credentials plus phone details but leaves the keep flags, tokens, member id and
     * validity flags untouched.
     */
    public boolean updateLoginInfo(String email, String password, String countryCode, String phone) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("PREF_LOGIN_EMAIL", email);
        editor.putString("PREF_LOGIN_PASSWORD", password);
        editor.putString("PREF_LOGIN_COUNTRY_CODE", countryCode);
        editor.putString("PREF_LOGIN_PHONE", phone);

        return editor.commit();
    }

    /**
     * Writes the session data that isLogin checks (access token and both validity flags) together
     * with contact details, all in one commit. The password is not part of this group.
     */
    public boolean updateLoginInfo(String email, String countryCode, String phone,
                                     String accessToken, String memberToken, int memberId, String cardId,
                                     boolean emailValid, boolean smsValid) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("PREF_LOGIN_EMAIL", email);
        editor.putString("PREF_LOGIN_COUNTRY_CODE", countryCode);
        editor.putString("PREF_LOGIN_PHONE", phone);
        editor.putString("PREF_LOGIN_ACCESS_TOKEN", accessToken);
        editor.putString("PREF_LOGIN_MEMBER_TOKEN", memberToken);
        editor.putInt("PREF_LOGIN_MEMBER_ID", memberId);
        editor.putString("PREF_LOGIN_CARD_ID", cardId);
        editor.putBoolean("PREF_LOGIN_EMAIL_VALID", emailValid);
        editor.putBoolean("PREF_LOGIN_SMS_VALID", smsValid);

        return editor.commit();
    }

    /**
     * Date strings are parsed only when non-empty, so a missing or blank expiry stays null on the
     * returned object. updateDate is never read back here and is always null.
     */
    public CardInfo getCardInfo() {
        CardInfo cardInfo = new CardInfo();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        cardInfo.cardNumber = prefs.getString("PREF_CARD_NUMBER", "");
        cardInfo.memberName = prefs.getString("PREF_CARD_NAME", "");
        cardInfo.qrCode = prefs.getString("PREF_CARD_QRCODE", "");
        cardInfo.points = prefs.getInt("PREF_CARD_POINTS", 0);
        cardInfo.amount = prefs.getFloat("PREF_CARD_AMOUNT", 0f);

        String pointExpiryDateStr = prefs.getString("PREF_CARD_POINT_EXPIRY_DATE", "");
        if(pointExpiryDateStr != null && !pointExpiryDateStr.isEmpty()) {
            // The pattern matches the one updateCardInfo writes, so the parsed value's time of day
            // is midnight. A stored string in any other shape makes Joda throw
            // IllegalArgumentException, which is not caught.
            cardInfo.pointExpiryDate = DateTimeFormat.forPattern("yyyy-MM-dd").parseLocalDateTime(pointExpiryDateStr);
        }
        // The wallet expiry key feeds the field named amountExpiryDate.
        String amountExpiryDateStr = prefs.getString("PREF_CARD_WALLET_EXPIRY_DATE", "");
        if(amountExpiryDateStr != null && !amountExpiryDateStr.isEmpty()) {
            cardInfo.amountExpiryDate = DateTimeFormat.forPattern("yyyy-MM-dd").parseLocalDateTime(amountExpiryDateStr);
        }

        // This is the only field set through its setter; the result is the same as the direct
        // assignments above.
        cardInfo.setAllowOfflineQrCode(prefs.getBoolean("PREF_CARD_OFFLINE_QRCODE", false));

        return cardInfo;
    }

    /**
     * Dates are stored as "yyyy-MM-dd" strings, so any time-of-day part is dropped, and a null
     * date is stored as "", which getCardInfo turns back into null.
     */
    public boolean updateCardInfo(String cardNumber, String memberName, String qrCode, int points, float amount,
                                     LocalDateTime pointExpiryDate, LocalDateTime walletExpiryDate, LocalDateTime updateDate,
                                     boolean allowOfflineQrCode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("PREF_CARD_NUMBER", cardNumber);
        editor.putString("PREF_CARD_NAME", memberName);
        editor.putString("PREF_CARD_QRCODE", qrCode);
        editor.putInt("PREF_CARD_POINTS", points);
        editor.putFloat("PREF_CARD_AMOUNT", amount);
        // Round trip: a LocalDateTime at 15:30 is saved as its date only and read back by
        // getCardInfo at 00:00 on the same day.
        editor.putString("PREF_CARD_POINT_EXPIRY_DATE", (pointExpiryDate == null) ? "" : pointExpiryDate.toString("yyyy-MM-dd"));
        editor.putString("PREF_CARD_WALLET_EXPIRY_DATE", (walletExpiryDate == null) ? "" : walletExpiryDate.toString("yyyy-MM-dd"));
        // The update date is written but neither getCardInfo nor clear touches this key.
        editor.putString("PREF_CARD_UPDATE_DATE", (updateDate== null) ? "" : updateDate.toString("yyyy-MM-dd"));
        editor.putBoolean("PREF_CARD_OFFLINE_QRCODE", allowOfflineQrCode);

        return editor.commit();
    }

    /**
     * Profile fields are written here only; nothing in this class reads them back, and clear
     * blanks them.
     */
    public boolean updateMemberInfo(String area, String district, String dobYear) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("PREF_MEMBER_AREA", area);
        editor.putString("PREF_MEMBER_DISTRICT", district);
        editor.putString("PREF_MEMBER_DOB_YEAR", dobYear);

        return editor.commit();
    }

    /**
     * Signed in means all three hold: a non-empty access token, email validated and SMS validated.
     * For example, a saved token with smsValid false yields false.
     */
    public boolean isLogin() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The "" default keeps isEmpty() from running on a missing key's null.
        return !prefs.getString("PREF_LOGIN_ACCESS_TOKEN", "").isEmpty()
                && prefs.getBoolean("PREF_LOGIN_EMAIL_VALID", false)
                && prefs.getBoolean("PREF_LOGIN_SMS_VALID", false);
    }

    /**
     * Resets login, card and member keys in one editor, and the commit result is discarded. The
     * keep flags, PREF_LOGIN_SCREEN_EMAIL and PREF_CARD_UPDATE_DATE are left as they were, so a
     * remembered screen email survives a clear.
     */
    public void clear() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("PREF_LOGIN_EMAIL", "");
        editor.putString("PREF_LOGIN_PASSWORD", "");
        editor.putString("PREF_LOGIN_COUNTRY_CODE", "");
        editor.putString("PREF_LOGIN_PHONE", "");
        editor.putString("PREF_LOGIN_ACCESS_TOKEN", "");
        editor.putString("PREF_LOGIN_MEMBER_TOKEN", "");
        editor.putInt("PREF_LOGIN_MEMBER_ID", 0);
        editor.putString("PREF_LOGIN_CARD_ID", "");
        editor.putBoolean("PREF_LOGIN_EMAIL_VALID", false);
        editor.putBoolean("PREF_LOGIN_SMS_VALID", false);

        editor.putString("PREF_CARD_NUMBER", "");
        editor.putString("PREF_CARD_NAME", "");
        editor.putString("PREF_CARD_QRCODE", "");
        editor.putInt("PREF_CARD_POINTS", 0);
        editor.putFloat("PREF_CARD_AMOUNT", 0f);
        editor.putString("PREF_CARD_POINT_EXPIRY_DATE", "");
        editor.putString("PREF_CARD_WALLET_EXPIRY_DATE", "");
        editor.putBoolean("PREF_CARD_OFFLINE_QRCODE", false);

        editor.putString("PREF_MEMBER_AREA", "");
        editor.putString("PREF_MEMBER_DISTRICT", "");
        editor.putString("PREF_MEMBER_DOB_YEAR", "");

        // Coupon sort is reset to 1, not 0, unlike the other numeric keys.
        editor.putInt("PREF_COUPON_SORT", 1);

        editor.commit();
    }

    /**
     * Inner (non-static) class, so it is created through a UserUtil instance. Its setters change
     * only this object; nothing is written back to preferences unless an update method is called.
     */
    public class LoginInfo {
        String email;
        String password;
        String countryCode;
        String phone;
        boolean keepEmail;
        boolean keepSession;
        String accessToken;
        String memberToken;
        int memberId;
        String cardId;
        boolean emailValid;
        boolean smsValid;

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public boolean isKeepEmail() {
            return keepEmail;
        }

        public void setKeepEmail(boolean keepEmail) {
            this.keepEmail = keepEmail;
        }

        public boolean isKeepSession() {
            return keepSession;
        }

        public void setKeepSession(boolean keepSession) {
            this.keepSession = keepSession;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public String getMemberToken() {
            return memberToken;
        }

        public void setMemberToken(String memberToken) {
            this.memberToken = memberToken;
        }

        public int getMemberId() {
            return memberId;
        }

        public void setMemberId(int memberId) {
            this.memberId = memberId;
        }

        public String getCardId() {
            return cardId;
        }

        public void setCardId(String cardId) {
            this.cardId = cardId;
        }

        public boolean isEmailValid() {
            return emailValid;
        }

        public void setEmailValid(boolean emailValid) {
            this.emailValid = emailValid;
        }

        public boolean isSmsValid() {
            return smsValid;
        }

        public void setSmsValid(boolean smsValid) {
            this.smsValid = smsValid;
        }
    }

    /**
     * Snapshot filled by getCardInfo; like LoginInfo, changing its fields does not touch stored
     * preferences.
     */
    public class CardInfo {
        String cardNumber;
        String memberName;
        String qrCode;
        int points;
        /**
         * Balance is held as a float, matching the putFloat and getFloat calls used to store it.
         */
        float amount;
        LocalDateTime pointExpiryDate;
        /**
         * Filled from PREF_CARD_WALLET_EXPIRY_DATE, the key that updateCardInfo writes from its
         * walletExpiryDate argument.
         */
        LocalDateTime amountExpiryDate;
        /**
         * Never set by getCardInfo, so this stays null unless a caller sets it.
         */
        LocalDateTime updateDate;
        boolean allowOfflineQrCode;

        public String getCardNumber() {
            return cardNumber;
        }

        public void setCardNumber(String cardNumber) {
            this.cardNumber = cardNumber;
        }

        public String getMemberName() {
            return memberName;
        }

        public void setMemberName(String memberName) {
            this.memberName = memberName;
        }

        public String getQrCode() {
            return qrCode;
        }

        public void setQrCode(String qrCode) {
            this.qrCode = qrCode;
        }

        public int getPoints() {
            return points;
        }

        public void setPoints(int points) {
            this.points = points;
        }

        public float getAmount() {
            return amount;
        }

        public void setAmount(float amount) {
            this.amount = amount;
        }

        public LocalDateTime getPointExpiryDate() {
            return pointExpiryDate;
        }

        public void setPointExpiryDate(LocalDateTime pointExpiryDate) {
            this.pointExpiryDate = pointExpiryDate;
        }

        public LocalDateTime getAmountExpiryDate() {
            return amountExpiryDate;
        }

        public void setAmountExpiryDate(LocalDateTime amountExpiryDate) {
            this.amountExpiryDate = amountExpiryDate;
        }

        public LocalDateTime getUpdateDate() {
            return updateDate;
        }

        public void setUpdateDate(LocalDateTime updateDate) {
            this.updateDate = updateDate;
        }

        public boolean isAllowOfflineQrCode() {
            return allowOfflineQrCode;
        }

        public void setAllowOfflineQrCode(boolean allowOfflineQrCode) {
            this.allowOfflineQrCode = allowOfflineQrCode;
        }
    }
}
