package com.syviria.fans.api;

import android.net.Uri;

import com.android.volley.Response;

import java.util.Map;
import java.util.TreeMap;

/**
 * Base of every API request. All are GETs whose params travel in the query string that
 * initQueryString builds, so the URL is also the Volley cache key.
 */
public class BaseRequest<T> extends GsonRequest<T> {

    /**
     * A non-zero cache value caches the reply with GsonRequest's fixed lifetimes (3 min soft, 24 h
     * hard) whatever the server's headers say; 0 follows the headers.
     */
    public BaseRequest(int method, String url, Class<T> clazz, Map<String, String> params, int cache, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, clazz, params, cache != 0, listener, errorListener);
    }

    /** The URL alone, as ApiHelper builds the keys it clears (Volley 1.0.19 puts the method first). */
    @Override
    public String getCacheKey() {
        return getUrl();
    }

    /**
     * Appends the params to url, UTF-8 encoded, in key order and without the null values, so the
     * same map always gives the same string (ApiHelper rebuilds cache keys with it).
     */
    public static String initQueryString(String url, Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : new TreeMap<String, String>(params).entrySet()) {
            if (param.getValue() != null) {
                query.append(query.length() == 0 ? "" : "&").append(Uri.encode(param.getKey()))
                        .append('=').append(Uri.encode(param.getValue()));
            }
        }
        return query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
    }
}
