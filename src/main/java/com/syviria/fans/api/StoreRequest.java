/*
 * Builds a cached GET for the store list. Its query holds only a language code and the sub-action,
 * so it needs no member or token.
 */
package com.syviria.fans.api;

import com.android.volley.Response;
import com.syviria.fans.util.LocaleUtil;

import java.util.HashMap;

public class StoreRequest extends BaseRequest<StoreResponse> {
    public static final String TAG = StoreRequest.class.getSimpleName();

    /**
     * Passes 86400 as the fifth argument to BaseRequest, where the point and news requests pass 1
     * and the uncached requests pass 0.
     */
    public StoreRequest(final String url, final Response.Listener<StoreResponse> listener, final Response.ErrorListener errorListener) {
        // the store list is requested over the scheme of the given url
        super(Method.GET, initQueryString(url, getUrlParams()), StoreResponse.class, new HashMap<String, String>(), 86400, listener, errorListener);
        setShouldCache(true);
        setTag(TAG);
    }

    private static HashMap<String, String> getUrlParams() {
        final HashMap<String, String> urlParams = new HashMap<String, String>();
        // Uses the same locale rule as the other requests: English gives "us", and any other
        // locale gives "zh_BigCN".
        urlParams.put("Language", LocaleUtil.getCurrentLocale() == LocaleUtil.LOCALE.LOCALE_EN ? "us" : "zh_BigCN");
        urlParams.put("SubAction", "GetStoreList");
        return urlParams;
    }
}
