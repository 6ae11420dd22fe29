/*
 * Builds a cached GET request for the campaign list, whose query carries SubAction GetCampaignList
 * and a language code chosen from the app locale, with the reply parsed into CampaignListResponse.
 */
package com.syviria.fans.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.syviria.fans.util.LocaleUtil;

import java.util.HashMap;

public class CampaignListRequest extends BaseRequest<CampaignListResponse> {

    public static final String TAG = CampaignListRequest.class.getSimpleName();

    public CampaignListRequest(String path, Response.Listener<CampaignListResponse> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, BaseRequest.initQueryString(path, getUrlParams()), CampaignListResponse.class, new HashMap<String, String>(), 1, listener, errorListener);
        setShouldCache(true);
        setTag(TAG);
    }

    public static HashMap<String, String> getUrlParams() {
        HashMap<String, String> params = new HashMap<>();
        // Only English maps to "us"; every other locale sends "zh_BigCN". The locale is read when
        // the request is built, so a later change needs a new request.
        params.put("Language", LocaleUtil.getCurrentLocale() == LocaleUtil.LOCALE.LOCALE_EN ? "us" : "zh_BigCN");
        params.put("SubAction", "GetCampaignList");
        return params;
    }
}
