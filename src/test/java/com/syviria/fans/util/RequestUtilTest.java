/*
 * Checks that getUrlWithUnixTime appends a date parameter in Unix seconds, joined by ? or by &
 * when the URL already has a query.
 */
package com.syviria.fans.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RequestUtilTest {
    @Test
    public void appendsUnixTimeWithTheSeparatorTheUrlNeeds() {
        long now = System.currentTimeMillis() / 1000L;
        String plain = RequestUtil.getUrlWithUnixTime("http://h/a");
        String query = RequestUtil.getUrlWithUnixTime("http://h/a?x=1");
        assertTrue(plain, plain.startsWith("http://h/a?date="));
        assertTrue(query, query.startsWith("http://h/a?x=1&date="));
        long seconds = Long.parseLong(plain.substring(plain.indexOf('=') + 1));
        // The five seconds of slack cover the time between reading the clock and making the call.
        assertTrue(Math.abs(seconds - now) < 5);
    }
}
