/*
 * getParams collects the gift transaction values into a map, and the constructor turns that map
 * into the query of a GET through initQueryString. The reply is parsed into GiftResponse, skips
 * the Volley cache, and carries TAG so the queue can cancel it by tag.
 */
package com.syviria.fans.api;

import com.android.volley.Response;
import com.syviria.fans.util.LocaleUtil;

import java.util.HashMap;

import org.joda.time.LocalDateTime;

public class GiftRequest extends BaseRequest<GiftResponse> {

    public static final String TAG = GiftRequest.class.getSimpleName();

    public GiftRequest(String url, HashMap<String, String> params, Response.Listener<GiftResponse> listener,
            Response.ErrorListener errorListener) {
        super(Method.GET, initQueryString(url, params), GiftResponse.class, new HashMap<String, String>(),
                0, listener, errorListener);
        setShouldCache(false);
        setTag(TAG);
    }

    public static HashMap<String, String> getParams(int memberId, String cardId, String accessToken,
            String senderName, int countryCode, String phone, String couponNumber, String message) {
        HashMap<String, String> params = new HashMap<String, String>();

        // Language is us for the English locale and zh_BigCN for every other locale.
        params.put("Language", LocaleUtil.getCurrentLocale() == LocaleUtil.LOCALE.LOCALE_EN ? "us" : "zh_BigCN");
        params.put("SubAction", "Transaction");
        params.put("TxnType", "Present");
        params.put("OperatorID", "12");
        params.put("CardNumber", cardId);
        params.put("MemberID", String.valueOf(memberId));
        params.put("AccessToken", accessToken);
        params.put("MessageTitle", senderName);
        // 86 is sent as 086; any other code gets a 00 prefix, so 852 becomes 00852.
        params.put("CountryCode", "86".equals(String.valueOf(countryCode)) ? "086" : "00" + countryCode);
        params.put("ReceiveMemberRegisterMobile", String.valueOf(phone));

        params.put("MessageContent", message);
        // TxnNo and TxnDate are the current local time to the second, and BusDate is the current
        // day as yyyyMMdd.
        params.put("TxnNo", LocalDateTime.now().toString("yyyy-MM-dd HH:mm:ss"));
        // The coupon number is sent wrapped in single quotes.
        params.put("CouponNumbers", "'" + couponNumber + "'");
        params.put("TxnDate", LocalDateTime.now().toString("yyyy-MM-dd HH:mm:ss"));
        params.put("BusDate", LocalDateTime.now().toString("yyyyMMdd"));
        params.put("ReceiveAccountType", String.valueOf(2));

        return params;
    }

}
