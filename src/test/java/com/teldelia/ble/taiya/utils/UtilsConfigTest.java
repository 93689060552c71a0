/*
 * Checks that UtilsConfig.chatOrders drops spaces and reads both letter cases, using an ID and the
 * alarm-off frame.
 */
package com.teldelia.ble.taiya.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class UtilsConfigTest {

    @Test
    public void chatOrdersIgnoresSpacesAndCase() {
        assertArrayEquals(new byte[] {0x12, 0x34, (byte) 0xAB, (byte) 0xCD}, UtilsConfig.chatOrders("12 34 ab CD"));
        assertArrayEquals(new byte[] {(byte) 0xFC, 0x02, (byte) 0xD5, 0x2B}, UtilsConfig.chatOrders("FC02D52B"));
    }
}
