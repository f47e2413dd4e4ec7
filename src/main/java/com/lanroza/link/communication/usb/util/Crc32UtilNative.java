/*
 * Computes CRC-32 through a native method when the native library loaded during class
 * initialization, and falls back to the bitwise Java version otherwise. A link error during a
 * native call also clears the volatile flag, so every later call goes straight to the Java path
 * without retrying.
 */
package com.lanroza.link.communication.usb.util;

import android.util.Log;

/**
 * CRC32 计算工具类
 * 
 * 优先使用原生库计算 CRC32，不可用时回退到 Java 实现
 */
public class Crc32UtilNative {
    // 原生库加载状态标记
    private static volatile boolean nativeLoaded = false;
    
    // 在类加载时加载native库
    static {
        try {
            System.loadLibrary("crypto-lib");
            nativeLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            nativeLoaded = false;
            Log.e("Crc32UtilNative", "Failed to load native library, will use Java implementation", e);
        }
    }

    public static int crcCalcu(byte[] data) {
        if (!nativeLoaded) {
            return Crc32Util.crcCalcu(data);
        }

        try {
            return calculateCRC32Native(data);
        } catch (UnsatisfiedLinkError e) {
            Log.e("Crc32UtilNative", "Native CRC32 unavailable, fallback to Java implementation", e);
            // Cleared so later calls skip the native attempt entirely.
            nativeLoaded = false;
            return Crc32Util.crcCalcu(data);
        }
    }
    
    /**
     * 原生方法声明 - 计算 CRC32
     * 
     * @param data 输入数据字节数组
     * @return CRC32 校验值（32位整数）
     */
    public static native int calculateCRC32Native(byte[] data);
}
