/*
 * Computes the standard reflected CRC-32 (polynomial 0xEDB88320, all-ones start, final inversion)
 * one bit at a time, returned as a signed int.
 */
package com.lanroza.link.communication.usb.util;

public class Crc32Util {
    public static int crcCalcu(byte[] data) {
        int crc = 0xFFFFFFFF;

        for (byte datum : data) {
            crc ^= (datum & 0xFF);
            for (int j = 0; j < 8; j++) {
                if ((crc & 1) != 0) {
                    crc = (crc >>> 1) ^ 0xEDB88320;
                } else {
                    crc = crc >>> 1;
                }
            }
        }

        return ~crc;
    }
}
