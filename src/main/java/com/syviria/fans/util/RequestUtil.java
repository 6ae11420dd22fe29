/*
 * Appends the current Unix time in seconds to a URL as a "date" query parameter.
 */
package com.syviria.fans.util;

public class RequestUtil {
    public static String getUrlWithUnixTime(String originUrl) {
        // current unix time
        long unixTime = System.currentTimeMillis() / 1000L;
        // Picks the separator: "/list?page=2" becomes "/list?page=2&date=<seconds>", while "/list"
        // becomes "/list?date=<seconds>".
        boolean hasQuery = originUrl.indexOf("?") >= 0;

        return originUrl + (hasQuery ? "&" : "?") + "date=" + unixTime;
    }
}
