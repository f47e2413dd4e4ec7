package com.lanroza.link.communication.usb.util;

import android.util.Log;

/**
 * IIR 数字滤波计算器 (Native 版本)
 * 
 * 优先使用原生库计算 IIR 滤波器系数，不可用时回退到 Java 实现
 * 
 * 支持的滤波器类型：
 * - Disabled (取值：0)
 * - Low Shelf (取值：1)
 * - Peaking (取值：2)
 * - High Shelf (取值：3)
 * - Low Pass (取值：4)
 * - High Pass (取值：5)
 * 
 */
public class IIRFilterCalculatorNative {
    // 原生库加载状态标记
    private static volatile boolean nativeLoaded = false;
    
    // 在类加载时加载native库
    static {
        try {
            // The library name differs from the CRC class's, so each fallback is decided on its
            // own.
            System.loadLibrary("utils-lib");
            nativeLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            nativeLoaded = false;
            Log.e("IIRFilterCalculatorNative", "Failed to load native library, will use Java implementation", e);
        }
    }

    /**
     * Takes only the enum, so an invalid numeric type fails before reaching native code; a null
     * filterType throws.
     */
    public static byte[] computeIIRFilter(int frequency, double gain, double q, IIRFilterCalculator.FilterType filterType) {
        if (!nativeLoaded) {
            return IIRFilterCalculator.computeIIRFilter(frequency, gain, q, filterType);
        }

        try {
            // The native side gets the 0–5 numeric value and must return the same 20-byte layout
            // as the Java implementation.
            return computeIIRFilterNative(frequency, gain, q, filterType.getValue());
        } catch (UnsatisfiedLinkError e) {
            Log.e("IIRFilterCalculatorNative", "Native IIR filter unavailable, fallback to Java implementation", e);
            // The flag is cleared so later calls skip native code without retrying.
            nativeLoaded = false;
            return  IIRFilterCalculator.computeIIRFilter(frequency, gain, q, filterType);
        }
    }
    /**
     * 原生方法声明 - 计算 IIR 滤波器系数
     *
     * @param frequency 频率 (Hz)
     * @param gain 增益 (dB)
     * @param q Q值
     * @param filterType 滤波器类型 (0-5)
     * @return 20 字节的字节数组
     */
    public static native byte[] computeIIRFilterNative(int frequency, double gain, double q, int filterType);
}
