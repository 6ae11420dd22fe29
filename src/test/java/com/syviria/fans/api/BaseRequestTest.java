/*
 * Checks the query string BaseRequest.initQueryString builds from a base URL and a parameter map.
 * Each key and value is percent-encoded as UTF-8, and pairs with a null value are dropped. A URL
 * that already has a query gets "&" rather than "?". The same pairs give the same string whatever
 * order the map yields them in, and the expected strings list the keys alphabetically.
 */
package com.syviria.fans.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BaseRequestTest {
    @Test
    public void encodesKeysAndValuesAsUtf8() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("ConditionStr", "ExchangePoint>0 and A=1");
        params.put("NickName", "小明");
        params.put("VerifyURL", "https://h/v?a=1&b=2");
        // Spaces become %20 rather than "+", ">" and "=" become %3E and %3D, and each of the two
        // Chinese characters becomes three UTF-8 bytes, so the nested URL's own "?", "&" and "="
        // cannot split the outer query.
        assertEquals("http://h/api?ConditionStr=ExchangePoint%3E0%20and%20A%3D1&NickName=%E5%B0%8F%E6%98%8E"
                + "&VerifyURL=https%3A%2F%2Fh%2Fv%3Fa%3D1%26b%3D2", BaseRequest.initQueryString("http://h/api", params));
    }

    @Test
    public void leavesOutNullValues() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("MemberID", "7");
        params.put("TokenID", null);
        // A null value leaves the key out entirely rather than sending "TokenID=" with an empty
        // value.
        assertEquals("http://h/api?MemberID=7", BaseRequest.initQueryString("http://h/api", params));
    }

    @Test
    public void joinsWithAmpersandAfterAnExistingQuery() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("SubAction", "GetStoreList");
        // The base already holds "?x=1", so the new pair follows "&" and the existing pair stays
        // first.
        assertEquals("http://h/api?x=1&SubAction=GetStoreList", BaseRequest.initQueryString("http://h/api?x=1", params));
    }

    @Test
    public void sameMapGivesSameStringWhateverItsOrder() {
        Map<String, String> first = new LinkedHashMap<String, String>();
        Map<String, String> second = new LinkedHashMap<String, String>();
        for (String key : new String[] {"SubAction", "MemberID", "AccessToken", "Language", "CardNumber"}) {
            first.put(key, key + "-value");
        }
        for (String key : new String[] {"CardNumber", "Language", "AccessToken", "MemberID", "SubAction"}) {
            second.put(key, key + "-value");
        }
        // Both LinkedHashMaps iterate in their opposite insertion orders, so equal strings show
        // that initQueryString orders the keys itself.
        assertEquals(BaseRequest.initQueryString("http://h/api", first), BaseRequest.initQueryString("http://h/api", second));
    }
}
