package com.syviria.fans.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QrCodeUtil {
    private static final String TAG = QrCodeUtil.class.getSimpleName();

    private static final int SIZE = 500;

    /**
     * Returns a new SIZE x SIZE bitmap on every call; callers own it and may recycle it.
     * Returns null if the text cannot be encoded.
     */
    public static Bitmap createQRCode(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
            // SIZE * SIZE is 250,000 ints, about 1 MB, held until the bitmap is made.
            int[] pixels = new int[SIZE * SIZE];
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    // matrix.get takes (x, y). The pixel array is row-major, so row y starts at y
                    // * SIZE.
                    pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            LogUtil.e(TAG, "qr code error: " + e.getMessage(), e);
            return null;
        }
    }
}
