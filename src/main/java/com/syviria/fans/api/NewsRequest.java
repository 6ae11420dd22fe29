/*
 * Builds a cached GET for the promotion list. The query values depend on the current locale and on
 * whether an access token is present.
 */
package com.syviria.fans.api;

import com.android.volley.Response;
import com.syviria.fans.util.FormUtil;
import com.syviria.fans.util.LocaleUtil;

import java.util.HashMap;

public class NewsRequest extends BaseRequest<NewsResponse> {

    public static final String TAG = NewsRequest.class.getSimpleName();

    public NewsRequest(final String url, final HashMap<String, String> params, final Response.Listener<NewsResponse> listener, final Response.ErrorListener errorListener) {
        super(Method.GET, initQueryString(url, params), NewsResponse.class, new HashMap<String, String>(), 1, listener, errorListener);
        setShouldCache(true);
        setTag(TAG);
    }

    public static HashMap<String, String> getParams(final int memberId, final String accessToken) {
        final HashMap<String, String> urlParams = new HashMap<String, String>();

        // The English locale maps to "us", and any other LOCALE value maps to "zh_BigCN".
        urlParams.put("Language", LocaleUtil.getCurrentLocale() == LocaleUtil.LOCALE.LOCALE_EN ? "us" : "zh_BigCN");

        urlParams.put("SubAction", "GetMemberPromotions");
        urlParams.put("IncludeTypeSub", String.valueOf(1));

        // Member fields are added only when FormUtil.validateRequired accepts accessToken.
        // Otherwise the query holds just Language, SubAction and IncludeTypeSub, and memberId is
        // ignored.
        if (FormUtil.validateRequired(accessToken)) {
            urlParams.put("MemberID", String.valueOf(memberId));
            urlParams.put("IsRead", String.valueOf(-1));
            urlParams.put("AccessToken", accessToken);
        }

        return urlParams;
    }
}
