package com.syviria.fans.util;

import com.syviria.fans.Constants;

import java.nio.charset.StandardCharsets;

public class ByteShiftUtil {

    /**
     * Offline QR code payload: API_OFFLINE_QRCODE_PREFIX followed by the member token's UTF-8
     * bytes, each shifted into two uppercase hex digits. Needs no network.
     */
    public static String getOfflineQrCode(String memberToken) {
        // A null token throws NullPointerException; an empty token gives the prefix alone.
        return Constants.API_OFFLINE_QRCODE_PREFIX + toHex(memberToken.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each byte becomes two digits from Constants.HEX_ARRAY: the high nibble shifted down, then the
     * low nibble, so 0x3F -> "3F".
     */
    static String toHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask maps a negative byte into 0 to 255, so both indexes stay within 0 to 15.
            int v = bytes[i] & 0xFF;
            hex[i * 2] = Constants.HEX_ARRAY[v >>> 4];
            hex[i * 2 + 1] = Constants.HEX_ARRAY[v & 0x0F];
        }
        return new String(hex);
    }
}
