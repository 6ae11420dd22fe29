package com.syviria.fans.api;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.syviria.fans.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A Request that parses responses into POJO objects using GSON.
 * 
 * @param <T>
 *            - Type of the POJO is to be parsed into
 */
public class GsonRequest<T> extends JsonRequest<T> {

    /**
     * One Gson instance per request, with the target class kept for reflection.
     */
    private static final String TAG = GsonRequest.class.getSimpleName();
    private final Gson gson = new Gson();
    private final Class<T> clazz;
    private boolean ignoreCacheHeader = false;

    /**
     * Make a request and return a parsed object from JSON.
     *
     * @param url URL of the request to make
     * @param clazz Relevant class object, for Gson's reflection
     * @param params Request params, sent as a JSON body
     */
    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> params, boolean ignoreCacheHeader, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // The params map becomes the JSON body; with the short constructor it is an empty map, so
        // the body is "{}".
        super(method, url, new JSONObject(params).toString(), listener, errorListener);
        this.clazz = clazz;
        this.ignoreCacheHeader = ignoreCacheHeader;
    }
    
    public GsonRequest(int method, String url, Class<T> clazz, boolean ignoreCacheHeader, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(method, url, clazz, new HashMap<String, String>(), ignoreCacheHeader, listener, errorListener);
        
    }
    
    public boolean isIgnoreCacheHeader() {
        return ignoreCacheHeader;
    }

    public void setIgnoreCacheHeader(boolean ignoreCacheHeader) {
        this.ignoreCacheHeader = ignoreCacheHeader;
    }

    // Builds a cache entry with fixed lifetimes, ignoring the server's cache headers
    public static Cache.Entry parseIgnoreCacheHeaders(NetworkResponse response) {
        long now = System.currentTimeMillis();

        Map<String, String> headers = response.headers;
        long serverDate = 0;
        String serverEtag = null;
        String headerValue;

        headerValue = headers.get("Date");
        if (headerValue != null) {
            // With no Date header serverDate stays 0.
            serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
        }

        serverEtag = headers.get("ETag");
        long cacheHitButRefreshed = 3 * 60 * 1000; // in 3 minutes cache will be hit, but also refreshed on background
        long cacheExpired = 24 * 60 * 60 * 1000; // in 24 hours this cache entry expires completely
        long softExpire = now + cacheHitButRefreshed;
        long ttl = now + cacheExpired;

        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.etag = serverEtag;
        entry.softTtl = softExpire;
        entry.ttl = ttl;
        entry.serverDate = serverDate;
        entry.responseHeaders = headers;

        return entry;
    }
    
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> parsedResponse;
        try {
            // Decodes with the header charset before Gson parses.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            LogUtil.d(TAG, String.format("json: %s", json));
            // ignoreCacheHeader picks fixed lifetimes over the server's cache headers.
            parsedResponse = Response.success(gson.fromJson(json, clazz), 
                    ignoreCacheHeader ? parseIgnoreCacheHeaders(response) : HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                parsedResponse = Response.error(new ParseError(e));
            } catch (JsonSyntaxException e) {
                parsedResponse = Response.error(new ParseError(e));
            } catch (Throwable e) {
                parsedResponse = Response.error(new ParseError(e));
            }
            return parsedResponse;
    }

}
