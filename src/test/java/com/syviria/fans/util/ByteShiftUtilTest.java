package com.syviria.fans.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteShiftUtilTest {
    @Test
    public void offlineQrCodeIsThePrefixThenTwoUppercaseHexDigitsPerTokenByte() {
        // "Az9" is bytes 41 7A 39, written after the prefix "Q7FM1".
        assertEquals("Q7FM1417A39", ByteShiftUtil.getOfflineQrCode("Az9"));
        // bytes above 0x7F keep two digits each (no sign): "\u00e9" is C3 A9 in UTF-8
        assertEquals("Q7FM1C3A9", ByteShiftUtil.getOfflineQrCode("\u00e9"));
    }
}
