/*
 * Checks SecretUtil's SHA-256 and SHA-512 helpers against fixed uppercase hex digests, including
 * one for a non-ASCII character and one for a SHA-512 taken of a SHA-256 result.
 */
package com.syviria.fans.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SecretUtilTest {
    private static final String SHA256_ABC = "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD";

    @Test
    public void digestsAreUppercaseHex() {
        assertEquals(SHA256_ABC, SecretUtil.getSHA256String("abc"));
        assertEquals("DDAF35A193617ABACC417349AE20413112E6FA4E89A97EA20A9EEEE64B55D39A"
                + "2192992A274FC1A836BA3C23A3FEEBBD454D4423643CE80E2A9AC94FA54CA49F",
                SecretUtil.getSHA512Sstring("abc"));
    }

    @Test
    public void textIsHashedAsUtf8() {
        assertEquals("4A99557E4033C3539DE2EB65472017CAD5F9557F7A0625A09F1C3F6E2BA69C4C",
                SecretUtil.getSHA256String("\u00e9"));
    }

    @Test
    public void twoHashIsSha512OfTheOneHashText() {
        // The SHA-256 result is passed on as its uppercase hex text, so the second digest covers
        // those characters and not the raw hash bytes.
        assertEquals("AB4E77FC88704637F5A3454DF40EEC0E3F04CE0230A96AE25AC0EB8844EE9DDE"
                + "B503AA3C9E9E8AE44343D955FCA865501A371AD8D1C514EF49FC4AE6394C389E",
                SecretUtil.getSHA512Sstring(SecretUtil.getSHA256String("abc")));
    }
}
