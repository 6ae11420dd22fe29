/*
 * Sends a GET to the given URL unchanged, with no parameters, and parses the reply into
 * HealthCheckResponse; the reply skips the Volley cache and the request carries TAG so it can be
 * cancelled by tag.
 */
package com.syviria.fans.api;

import com.android.volley.Response;

import java.util.HashMap;

/**
 * Api call to check the service status
 **/
public class HealthCheckRequest extends BaseRequest<HealthCheckResponse> {

    public static final String TAG = HealthCheckRequest.class.getSimpleName();

    public HealthCheckRequest(String url, Response.Listener<HealthCheckResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, HealthCheckResponse.class, new HashMap<String, String>(), 0,
                listener, errorListener);
        setShouldCache(false);
        setTag(TAG);
    }
}
