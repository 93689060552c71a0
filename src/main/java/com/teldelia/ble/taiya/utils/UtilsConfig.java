package com.teldelia.ble.taiya.utils;

import java.io.ByteArrayOutputStream;

public class UtilsConfig {

    /** Turns hex text into bytes, in either case and with spaces ignored: "12 34 ab CD" gives 12 34 AB CD. */
    public static byte[] chatOrders(String text) {
        String hex = text.replace(" ", "");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Joins the arrays in order. */
    public static byte[] uniteBytes(byte[][] parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
