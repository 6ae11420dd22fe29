/*
 * Holds the app's shared constants: server addresses, format and regex patterns, preference and
 * intent-extra keys, and request codes. The final PRODUCTION flag picks, through ternaries,
 * between each pair of production and test addresses and string-resource ids, so flipping that one
 * flag switches every derived value together. Only two methods are defined: they turn a coupon's
 * remaining days into a color resource and a nearly-expired flag, both driven by the thresholds in
 * COUPON_EXPIRY_STATUS. FansApplication reads the keep-session and access-token keys from here
 * when the app starts.
 */
package com.syviria.fans;

import com.google.android.gms.maps.model.LatLng;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

public class Constants {
    /**
     * Boxed Boolean, but it is unboxed in each ternary below; all of them are evaluated once, when
     * the class loads.
     */
    public static final Boolean PRODUCTION = true;
    public static final Boolean DEBUG = true;

    // activity requests
    public static final int ACT_REQ_RELOGIN = 10;
    /**
     * Request codes are kept distinct so a returned activity result can be told apart from the
     * others by its code alone.
     */
    public static final int ACT_REQ_GIFT = 20;
    public static final int ACT_REQ_REDEEM = 30;

    // api url & verification
    public static final String API_URL_PREFIX_PROD = "https://www.prod-server.example/SVA";
    public static final String API_URL_PREFIX_SIT = "https://demo-server.example/SVA_Test";
    /**
     * The PRODUCTION ternaries here and below choose between each _PROD and _SIT pair, so only one
     * of each pair is ever used at runtime.
     */
    public static final String API_URL_PREFIX = PRODUCTION ? API_URL_PREFIX_PROD : API_URL_PREFIX_SIT;
    public static final String API_VERIFIY_URL_PROD = "https://www.prod-server.example/Fpsw_Verify.pl";
    public static final String API_VERIFIY_URL_SIT = "https://demo-server.example/Fpsw_Verify.pl";
    public static final String API_VERIFIY_URL = PRODUCTION ? API_VERIFIY_URL_PROD : API_VERIFIY_URL_SIT;

    // api service
    public static final int API = PRODUCTION ? R.string.api_prod : R.string.api_sit;
    public static final int API_HEALTHCHECK = PRODUCTION ? R.string.api_prod_healthcheck : R.string.api_sit_healthcheck;
    public static final int API_TNC_REGISTRATION = PRODUCTION ? R.string.api_prod_tnc_registration : R.string.api_sit_tnc_registration;
    public static final int API_TNC_LOGIN = PRODUCTION ? R.string.api_prod_tnc_login : R.string.api_sit_tnc_login;
    public static final int API_TNC_COUPON = PRODUCTION ? R.string.api_prod_tnc_coupon : R.string.api_sit_tnc_coupon;
    public static final int API_TNC_PUNCHARD = PRODUCTION ? R.string.api_prod_tnc_punchard : R.string.api_sit_tnc_punchard;
    public static final int API_TNC_GIFT = PRODUCTION ? R.string.api_prod_tnc_gift : R.string.api_sit_tnc_gift;
    public static final int API_TNC_HELP = PRODUCTION ? R.string.api_prod_tnc_help : R.string.api_sit_tnc_help;
    public static final int API_TNC_FAQ = PRODUCTION ? R.string.api_prod_tnc_faq : R.string.api_sit_tnc_faq;
    public static final int API_TNC_TNC = PRODUCTION ? R.string.api_prod_tnc_tnc : R.string.api_sit_tnc_tnc;
    public static final int API_TNC_PRIVACY = PRODUCTION ? R.string.api_prod_tnc_privacy : R.string.api_sit_tnc_privacy;
    public static final int API_PICS_REGISTRATION = PRODUCTION ? R.string.api_prod_pics_registration : R.string.api_sit_pics_registration;

    /**
     * Milliseconds: 30 * 1000 = 30,000 ms, or 30 seconds.
     */
    public static final int API_TIMEOUT_DEFAULT = 30 * 1000;
    public static final int API_TIMEOUT_STORE = 30 * 1000;
    public static final int API_TIMEOUT_COUPON = 30 * 1000;
    /**
     * 10 * 60 * 1000 = 600,000 ms, which is ten minutes.
     */
    public static final int API_RESEND_WINDOW_MS = 10 * 60 * 1000;

    public static final String API_LANG_EN = "us";
    public static final String API_LANG_ZH = "zh_BigCN";

    public static final String API_OFFLINE_QRCODE_PREFIX = "Q7FM1";
    public static final String API_BRANCH_CODE = "BD01";
    public static final String API_TYPE_COUPON = "1";
    public static final String API_TYPE_PUNCHARD = "2";
    public static final String API_NO = "0";
    public static final String API_YES= "1";

    public static final String API_RESPONSE_SUCCESS = "0";
    public static final String API_REDEEM_DATE_FORMAT = "yyyy-MM-dd";
    public static final String API_REQUEST_DATE_FORMAT = "yyyyMMdd";
    public static final String API_REQUEST_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String API_HISTORY_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * A single S means one fraction-of-second digit in the pattern, unlike the three-digit .SSS
     * used for history and coupon updates.
     */
    public static final String API_REGISTRATION_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss.S";
    public static final String API_RESPONSE_DATE_FORMAT = "yyyy-MM-dd";
    public static final String API_RESPONSE_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss.S";
    public static final String API_NEWS_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String API_POINT_DATETIME_FORMAT = "yyyy-MM-dd";
    public static final String API_HEALTHCHECK_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String API_LOGIN_REDEEM_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String API_ANON_REDEEM_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss.S";
    public static final String API_MEMBERMESSAGE_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final String API_COUPON_UPDATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    public static final String API_CAMPAIGN_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final int API_MAX_REDEEM = 9;    // max redemption count
    public static final int API_YEAR_START = 1900;
    public static final int API_YEAR_UNSPECIFIED = 1904;
    public static final int API_YEAR_UNSPECIFIED_ALL = 1900;

    public static final String API_INBOX_READ = "2";
    public static final String API_COUPON_STATUS_EXPIRED = "4";
    public static final String API_COUPON_STATUS_REDEEM = "3";
    public static final String API_COUPON_STATUS_ACTIVE = "2";
    public static final String API_COUPON_STATUS_ALL = "-1";
    /**
     * Parsed once at class load with the date-only pattern, so the result carries no time-of-day
     * fields beyond their defaults.
     */
    public static final LocalDateTime API_NULL_DATE = DateTimeFormat.forPattern(API_REDEEM_DATE_FORMAT).parseLocalDateTime("1900-01-01");

    // format
    public static final String DATETIME_FORMAT_BUILD = "yyyyMMdd_HHmm";
    /**
     * Has no separators, so values in this format sort in the same order as the times they
     * represent.
     */
    public static final String DATETIME_FORMAT_SQLITE = "yyyyMMddHHmmss";
    public static final String DATETIME_FORMAT_DISPLAY = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT_DISPLAY = "yyyy-MM-dd";
    public static final String DATE_FORMAT_DISPLAY_NOYEAR = "MM-dd";
    public static final String TIME_FORMAT_DISPLAY = "HH:mm";
    /**
     * As a decimal-format pattern, 1234.5 gives "$1,234.50"; the "$" is a literal prefix and two
     * decimals are always shown.
     */
    public static final String WALLET_FORMAT_DISPLAY = "$###,###,##0.00";
    /**
     * 1234567 formats as "1,234,567", with no decimals.
     */
    public static final String POINT_FORMAT_DISPLAY = "###,###,##0";
    /**
     * Single M and d leave month and day unpadded, so day five is written "5" rather than "05".
     */
    public static final String DATE_FORMAT_PICKER = "yyyy-M-d";

    // regex
    public static final String REGEX_EMAIL = "^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,6}$";
    /**
     * The lookaheads require at least one digit, one lowercase and one uppercase ASCII letter; the
     * total length must be 8 to 10 characters. "Abcdefg1" passes, while "abcdefg1" fails for lack
     * of an uppercase letter.
     */
    public static final String REGEX_PASSWORD = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z]).{8,10}$";
    /**
     * Allows only ASCII letters and digits; because of the * it also matches the empty string.
     */
    public static final String REGEX_PASSWORD_2 = "^[a-zA-Z0-9]*$";

    /**
     * Matches any string that contains a digit or one of the listed punctuation characters
     * anywhere, so a match means the input is rejected as a name.
     */
    public static final String REGEX_NOT_NAME = ".*[0-9`~\\!@#$%^&\\*\\(\\)_\\-\\+={}\\[\\]\\|\\\\:;\\\"'<>\\?,\\.\\/].*";

    /**
     * Eleven digits in all: a leading 1, then 3, 4, 5 or 8, then nine more digits.
     */
    public static final String REGEX_PHONE_CHINA = "^1[3-58][0-9]{9}$";
    /**
     * Eight digits, the first of which is from 4 to 9.
     */
    public static final String REGEX_PHONE_HONGKONG = "^[4-9][0-9]{7}$";

    /**
     * Anchored only at the start: with a whole-string match it accepts 1 to 3 digits, while a find
     * would accept any string that begins with a digit.
     */
    public static final String REGEX_DISTRICT = "^[0-9]{1,3}";
    /**
     * The lookahead requires a '+' somewhere, then one character of any kind followed by 1 to 3
     * digits; "+852" matches, "852" does not.
     */
    public static final String REGEX_DISTRICT_STRICT = "^(?=.*\\+).[0-9]{1,3}";

    public static final String[] COUNTRY_CODES = {"+852", "+86"};
    public static final int[] PHONE_LENGTH = {8, 12};

    // hardcoded constants
    public static final LatLng DEFAULT_LOCATION = new LatLng(22.315, 114.1667); // Hong Kong
    /**
     * A plain array read by position, so the listed order decides which drawable a given index
     * returns.
     */
    public static final Integer[] RES_IMG_SERVICES = {
            R.drawable.storelocator_poi1,
            R.drawable.storelocator_poi2,
            R.drawable.storelocator_poi3,
            R.drawable.storelocator_poi5,
            R.drawable.storelocator_poi6,
            R.drawable.storelocator_poi4,
            R.drawable.storelocator_poi8,
            R.drawable.storelocator_poi9
    };

    /**
     * Thresholds are walked in this order and the first one exceeded wins, so they must stay in
     * descending order and match COUPON_EXPIRY_COLORS index for index.
     */
    public static final int[] COUPON_EXPIRY_STATUS = {7, -1};
    public static final int[] COUPON_EXPIRY_COLORS = {R.color.color_green, R.color.color_red};
    public static final int COUPON_EXPIRED_COLOR = R.color.color_gray;

    /**
     * Returns the color of the first threshold that couponDayLeft exceeds, or gray if none.
     * Traced: 10 is > 7, so green; 7 and 0 are not > 7 but are > -1, so red; -1 exceeds neither,
     * so gray.
     */
    public static int getCouponExpiryColor(int couponDayLeft) {
        int expiryColor = Constants.COUPON_EXPIRED_COLOR;
        for (int i=0; i<Constants.COUPON_EXPIRY_STATUS.length; i++) {
            if (couponDayLeft > Constants.COUPON_EXPIRY_STATUS[i]) {
                expiryColor = Constants.COUPON_EXPIRY_COLORS[i];
                break;
            }
        }
        return expiryColor;
    }

    public static boolean isCouponNearlyExpire(int useDayLeft) {
        // True for 7 days or fewer, including zero and negative values; the same cut-off moves a
        // coupon from green to red in getCouponExpiryColor.
        return useDayLeft <= Constants.COUPON_EXPIRY_STATUS[0];
    }

    // tutorial keys
    public static final String PREF_TUT_COUPON_LIST ="PREF_TUT_COUPON_LIST";
    public static final String PREF_TUT_COUPON_DETAIL ="PREF_TUT_COUPON_DETAIL";
    public static final String PREF_TUT_COUPON_PAGER ="PREF_TUT_COUPON_PAGER";
    public static final String PREF_TUT_PUNCHARD ="PREF_TUT_PUNCHARD";
    public static final String PREF_TUT_REDEEM ="PREF_TUT_REDEEM";
    public static final String PREF_TUT_DASHBOARD = "PREF_TUT_DASHBOARD";
    public static final String PREF_TUT_PUNCHARD_CLICK = "PREF_TUT_PUNCHARD_CLICK";

    // extra keys
    public static final String EXTRA_FRAGMENT ="EXTRA_FRAGMENT";        // fragment navigation

    public static final String EXTRA_COUPON ="EXTRA_COUPON";
    public static final String EXTRA_MYCOUPON ="EXTRA_MYCOUPON";
    public static final String EXTRA_MYCOUPON_LIST ="EXTRA_MYCOUPON_LIST";
    public static final String EXTRA_COUPON_QTY = "EXTRA_COUPON_QTY";
    public static final String EXTRA_INBOX ="EXTRA_INBOX";
    public static final String EXTRA_NEWS ="EXTRA_NEWS";
    public static final String EXTRA_MAINT_UPDATE ="EXTRA_MAINT_UPDATE";        // app update
    public static final String EXTRA_MAINT_VERSION ="EXTRA_MAINT_VERSION";      // current app version
    public static final String EXTRA_MAINT_URL ="EXTRA_MAINT_URL";      // latest app download url

    public static final String EXTRA_INVOKE = "EXTRA_INVOKE";

    //SharePreferences key names
    public static final String PREF_CLOUD_SERVICE_ID = "PREF_CLOUD_SERVICE_ID";

    public static final String PREF_MEMBER_AREA = "PREF_MEMBER_AREA";
    public static final String PREF_MEMBER_DISTRICT = "PREF_MEMBER_DISTRICT";
    public static final String PREF_MEMBER_DOB_YEAR = "PREF_MEMBER_DOB_YEAR";
    public static final String PREF_CANCEL_UPDATE_VERSION = "PREF_CANCEL_UPDATE_VERSION";

    /**
     * FansApplication.onCreate reads this flag, with a default of false, to decide whether to
     * blank PREF_LOGIN_ACCESS_TOKEN at startup.
     */
    public static final String PREF_LOGIN_KEEP_SESSION = "PREF_LOGIN_KEEP_SESSION";
    public static final String PREF_LOGIN_ACCESS_TOKEN = "PREF_LOGIN_ACCESS_TOKEN";
    public static final String PREF_LOGIN_COUNTRY_CODE = "PREF_LOGIN_COUNTRY_CODE";
    public static final String PREF_LOGIN_PHONE = "PREF_LOGIN_PHONE";
    public static final String PREF_LOGIN_EMAIL = "PREF_LOGIN_EMAIL";
    public static final String PREF_LOGIN_SMS_VALID = "PREF_LOGIN_SMS_VALID";
    public static final String PREF_LOGIN_EMAIL_VALID = "PREF_LOGIN_EMAIL_VALID";
    public static final String PREF_LOGIN_KEEP_EMAIL = "PREF_LOGIN_KEEP_EMAIL";
    public static final String PREF_LOGIN_SCREEN_EMAIL = "PREF_LOGIN_SCREEN_EMAIL";

    public static final String PREF_LOGIN_PASSWORD = "PREF_LOGIN_PASSWORD";
    public static final String PREF_PUSH_NOTIFICATION = "PREF_PUSH_NOTIFICATION";
    public static final String PREF_COUPON_SORT = "PREF_COUPON_SORT";

    public static final String PREF_LOGIN_CARD_ID = "PREF_LOGIN_CARD_ID";
    public static final String PREF_LOGIN_MEMBER_ID = "PREF_LOGIN_MEMBER_ID";
    public static final String PREF_LOGIN_MEMBER_TOKEN = "PREF_LOGIN_MEMBER_TOKEN";

    public static final String PREF_CARD_AMOUNT = "PREF_CARD_AMOUNT";
    public static final String PREF_CARD_POINTS = "PREF_CARD_POINTS";
    public static final String PREF_CARD_POINT_EXPIRY_DATE = "PREF_CARD_POINT_EXPIRY_DATE";
    public static final String PREF_CARD_WALLET_EXPIRY_DATE= "PREF_CARD_WALLET_EXPIRY_DATE";
    public static final String PREF_CARD_UPDATE_DATE = "PREF_CARD_UPDATE_DATE";
    public static final String PREF_CARD_NAME = "PREF_CARD_NAME";
    public static final String PREF_CARD_NUMBER = "PREF_CARD_NUMBER";
    public static final String PREF_CARD_QRCODE = "PREF_CARD_QRCODE";
    public static final String PREF_CARD_OFFLINE_QRCODE = "PREF_CARD_OFFLINE_QRCODE";

    public static final int PUNHCARD_LIMIT = 5;

    /**
     * Index 0–15 maps to its uppercase hex digit, so a nibble value of 11 gives 'B'.
     */
    public static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
}
