/*
 * Turns a frequency, gain, Q and filter type into one second-order IIR section for a 96 kHz sample
 * rate, encoded as 20 bytes. computeIIRFilter converts the frequency to an angle, picks a matching
 * pair of helpers that each return coefficients already divided by a0, then hands both arrays to
 * the converter. Quantization scales every coefficient by 2^30 before the converter packs them as
 * little-endian 32-bit integers. The class holds no state and every method is static.
 */
package com.lanroza.link.communication.usb.util;

import com.lanroza.link.AppStrings;
import com.lanroza.link.R;

/**
 * IIR 数字滤波计算器
 * 
 * 用于计算各种类型的 IIR 数字滤波器系数，并转换为 20 字节的字节数组
 * 
 * 支持的滤波器类型：
 * - Disabled: (无IIR)
 * - Low Shelf: 低频搁架
 * - Peaking: 峰值滤波
 * - High Shelf: 高频搁架
 * - Low Pass: 低通滤波
 * - High Pass: 高通滤波
 * 
 */
public class IIRFilterCalculator {
    
    // 滤波器类型枚举
    public enum FilterType {
        /**
         * These numeric codes are what fromValue accepts and what getValue hands to callers such
         * as the native path; DISABLED is code 0.
         */
        DISABLED(0),    // disabled
        LOW_SHELF(1),   // Low Shelf
        PEAKING(2),     // Peaking
        HIGH_SHELF(3),  // High Shelf
        LOW_PASS(4),    // Low Pass
        HIGH_PASS(5);   // High Pass
        
        private final int value;
        
        FilterType(int value) {
            this.value = value;
        }
        
        public int getValue() {
            return value;
        }
        
        /**
         * Linear scan over the six constants; any code outside 0 to 5 raises
         * IllegalArgumentException with a localized message.
         */
        public static FilterType fromValue(int value) {
            for (FilterType type : FilterType.values()) {
                if (type.value == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException(AppStrings.get(R.string.iir_error_invalid_filter_type, value));
        }
    }
    
    // 常量定义
    private static final double SAMPLE_RATE = 96000.0;
    private static final double TWO_PI = 2.0 * Math.PI;
    private static final int COEFFICIENT_QUANTIZATION_BITS = 30;
    private static final int RESULT_ARRAY_SIZE = 20; // 5个系数，每个4字节
    private static final int BYTES_PER_COEFFICIENT = 4;
    
    /**
     * 计算 IIR 滤波器系数并返回 20 字节的字节数组
     * 
     * @param frequency 频率 (Hz)
     * @param gain 增益 (dB) - 仅用于 Low Shelf、Peaking、High Shelf
     * @param q Q值
     * @param filterType 滤波器类型取值 (0-5)
     * @return 20 字节的字节数组
     */
    public static byte[] computeIIRFilter(int frequency, double gain, double q, int filterType) {
        // The int overload validates the code through fromValue, so an unknown code fails here
        // before any math runs.
        return computeIIRFilter(frequency, gain, q, FilterType.fromValue(filterType));
    }

    public static byte[] computeIIRFilter(int frequency, double gain, double q, FilterType filterType) {
        // Disabled short-circuits to 20 zero bytes, so frequency, gain and Q are not examined and
        // all five encoded coefficients are zero.
        if (filterType == FilterType.DISABLED) {
            return new byte[RESULT_ARRAY_SIZE];
        }

        // Normalized angle in radians: at 1000 Hz it is 2π·1000/96000 ≈ 0.06545, whose cosine is
        // about 0.99786.
        double omega = TWO_PI * frequency / SAMPLE_RATE;
        double omega_cos = Math.cos(omega);
        
        double[] denCoeffs;
        double[] numCoeffs;
        
        // Gain only feeds the shelf and peaking cases; low-pass and high-pass ignore it.
        switch (filterType) {
            case LOW_SHELF:
                denCoeffs = calculateLowShelfDenominator(gain, omega, omega_cos, q);
                numCoeffs = calculateLowShelfNumerator(gain, omega, omega_cos, q);
                break;
                
            case PEAKING:
                denCoeffs = calculatePeakingDenominator(gain, omega, omega_cos, q);
                numCoeffs = calculatePeakingNumerator(gain, omega, omega_cos, q);
                break;
                
            case HIGH_SHELF:
                denCoeffs = calculateHighShelfDenominator(gain, omega, omega_cos, q);
                numCoeffs = calculateHighShelfNumerator(gain, omega, omega_cos, q);
                break;
                
            case LOW_PASS:
                denCoeffs = calculateLowPassDenominator(omega, omega_cos, q);
                numCoeffs = calculateLowPassNumerator(omega, omega_cos, q);
                break;
                
            case HIGH_PASS:
                denCoeffs = calculateHighPassDenominator(omega, omega_cos, q);
                numCoeffs = calculateHighPassNumerator(omega, omega_cos, q);
                break;
                
            default:
                throw new IllegalArgumentException(AppStrings.get(R.string.iir_error_unsupported_filter_type, filterType));
        }
        
        // 将系数转换为20字节的字节数组
        return convertCoefficientsToByteArray(denCoeffs, numCoeffs);
    }
    
    /**
     * 计算低频搁架滤波器的归一化分母系数 {1, a1/a0, a2/a0}
     */
    private static double[] calculateLowShelfDenominator(double gain, double omega, 
                                                         double omega_cos, double q) {
        // amp is 10^(gain/40), the square root of the linear gain; 6 dB gives about 1.4125 and 0
        // dB gives exactly 1.
        double amp = Math.pow(10.0, gain / 40.0);
        // Here q acts as a shelf slope: at q = 1 the bracket reduces to 2, so alpha = sin(ω)/2·√2.
        double alpha = Math.sin(omega) / 2.0 * Math.sqrt((1.0 / amp + amp) * (1.0 / q - 1.0) + 2.0);
        
        double a0 = (amp + 1.0) + (amp - 1.0) * omega_cos + 2.0 * Math.sqrt(amp) * alpha;
        double a1 = -2.0 * ((amp - 1.0) + (amp + 1.0) * omega_cos);
        double a2 = (amp + 1.0) + (amp - 1.0) * omega_cos - 2.0 * Math.sqrt(amp) * alpha;
        
        // The first entry is 1 by construction; the denominator and numerator helpers each
        // recompute a0 from the same inputs, so their a0 formulas must stay identical or the
        // numerator is scaled differently from the denominator.
        return new double[]{1.0, a1/a0, a2/a0};
    }
    
    /**
     * 计算低频搁架滤波器的归一化分子系数 {b0/a0, b1/a0, b2/a0}
     */
    private static double[] calculateLowShelfNumerator(double gain, double omega, 
                                                        double omega_cos, double q) {
        double amp = Math.pow(10.0, gain / 40.0);
        double alpha = Math.sin(omega) / 2.0 * Math.sqrt((1.0 / amp + amp) * (1.0 / q - 1.0) + 2.0);
        
        double b0 = amp * ((amp + 1.0) - (amp - 1.0) * omega_cos + 2.0 * Math.sqrt(amp) * alpha);
        double b1 = amp * 2.0 * ((amp - 1.0) - (amp + 1.0) * omega_cos);
        double b2 = amp * ((amp + 1.0) - (amp - 1.0) * omega_cos - 2.0 * Math.sqrt(amp) * alpha);
        
        // Same a0 as the denominator helper. At 0 dB (amp = 1) both a0 and b0 equal 2 + 2·alpha
        // and b1 equals a1, so the section passes the signal unchanged.
        double a0 = (amp + 1.0) + (amp - 1.0) * omega_cos + 2.0 * Math.sqrt(amp) * alpha;
        
        return new double[]{b0/a0, b1/a0, b2/a0};
    }
    
    /**
     * 计算峰值滤波器的归一化分母系数 {1, a1/a0, a2/a0}
     */
    private static double[] calculatePeakingDenominator(double gain, double omega, 
                                                       double omega_cos, double q) {
        // Equal to 10^(gain/40), the same amp the shelves use, written as the square root of the
        // linear gain.
        double amp = Math.sqrt(Math.pow(10.0, gain / 20.0));
        // This alpha is pre-divided by amp, giving a0 = 1 + alpha/amp; the numerator helper
        // rebuilds that same a0 from an undivided alpha.
        double alpha = Math.sin(omega) / (2.0 * q) / amp;
        
        double a0 = 1.0 + alpha;
        double a1 = -2.0 * omega_cos;
        double a2 = 1.0 - alpha;
        
        return new double[]{1.0, a1/a0, a2/a0};
    }
    
    /**
     * 计算峰值滤波器的归一化分子系数 {b0/a0, b1/a0, b2/a0}
     */
    private static double[] calculatePeakingNumerator(double gain, double omega, 
                                                       double omega_cos, double q) {
        double amp = Math.sqrt(Math.pow(10.0, gain / 20.0));
        // Undivided alpha, because the numerator needs alpha·amp for b0 and b2 and alpha/amp for
        // a0. With 6 dB at 1000 Hz and q = 1, alpha ≈ 0.0327, so b0 ≈ 1.0462 and a0 ≈ 1.0232,
        // giving b0/a0 ≈ 1.0225.
        double alpha = Math.sin(omega) / (2.0 * q);
        
        double b0 = 1.0 + alpha * amp;
        double b1 = -2.0 * omega_cos;
        double b2 = 1.0 - alpha * amp;
        
        double a0 = 1.0 + alpha / amp;
        
        return new double[]{b0/a0, b1/a0, b2/a0};
    }
    
    /**
     * 计算高频搁架滤波器的归一化分母系数 {1, a1/a0, a2/a0}
     */
    private static double[] calculateHighShelfDenominator(double gain, double omega, 
                                                         double omega_cos, double q) {
        double amp = Math.pow(10.0, gain / 40.0);
        double alpha = Math.sin(omega) / 2.0 * Math.sqrt((1.0 / amp + amp) * (1.0 / q - 1.0) + 2.0);
        
        // Mirror of the low shelf: the signs of the (amp - 1) terms are flipped relative to it,
        // while the (amp + 1) terms keep theirs.
        double a0 = (amp + 1.0) - (amp - 1.0) * omega_cos + 2.0 * Math.sqrt(amp) * alpha;
        double a1 = 2.0 * ((amp - 1.0) - (amp + 1.0) * omega_cos);
        double a2 = (amp + 1.0) - (amp - 1.0) * omega_cos - 2.0 * Math.sqrt(amp) * alpha;
        
        return new double[]{1.0, a1/a0, a2/a0};
    }
    
    /**
     * 计算高频搁架滤波器的归一化分子系数 {b0/a0, b1/a0, b2/a0}
     */
    private static double[] calculateHighShelfNumerator(double gain, double omega, 
                                                        double omega_cos, double q) {
        double amp = Math.pow(10.0, gain / 40.0);
        double alpha = Math.sin(omega) / 2.0 * Math.sqrt((1.0 / amp + amp) * (1.0 / q - 1.0) + 2.0);
        
        double b0 = amp * ((amp + 1.0) + (amp - 1.0) * omega_cos + 2.0 * Math.sqrt(amp) * alpha);
        double b1 = -2.0 * amp * ((amp - 1.0) + (amp + 1.0) * omega_cos);
        double b2 = amp * ((amp + 1.0) + (amp - 1.0) * omega_cos - 2.0 * Math.sqrt(amp) * alpha);
        
        // Must match the a0 in calculateHighShelfDenominator, since numerator and denominator are
        // normalized separately.
        double a0 = (amp + 1.0) - (amp - 1.0) * omega_cos + 2.0 * Math.sqrt(amp) * alpha;
        
        return new double[]{b0/a0, b1/a0, b2/a0};
    }
    
    /**
     * 计算低通滤波器的归一化分母系数 {1, a1/a0, a2/a0}
     */
    private static double[] calculateLowPassDenominator(double omega, double omega_cos, double q) {
        // Low-pass and high-pass share this denominator, with q setting the resonance: at 1000 Hz
        // and q = 0.707, alpha ≈ 0.04625, a0 ≈ 1.04625 and a1/a0 ≈ -1.9075.
        double alpha = Math.sin(omega) / (2.0 * q);
        
        double a0 = 1.0 + alpha;
        double a1 = -2.0 * omega_cos;
        double a2 = 1.0 - alpha;
        
        return new double[]{1.0, a1/a0, a2/a0};
    }
    
    /**
     * 计算低通滤波器的归一化分子系数 {b0/a0, b1/a0, b2/a0}
     */
    private static double[] calculateLowPassNumerator(double omega, double omega_cos, double q) {
        double alpha = Math.sin(omega) / (2.0 * q);
        
        double a0 = 1.0 + alpha;
        
        // b0 and b2 are half of b1; for 1000 Hz and q = 0.707, b0 ≈ 0.00102 and b1 ≈ 0.00205.
        // Their sum equals 1 + a1/a0 + a2/a0, which gives unity gain at DC.
        return new double[]{(1.0 - omega_cos) / 2.0 / a0, (1.0 - omega_cos) / a0, (1.0 - omega_cos) / 2.0 / a0};
    }
    
    /**
     * 计算高通滤波器的归一化分母系数 {1, a1/a0, a2/a0}
     */
    private static double[] calculateHighPassDenominator(double omega, double omega_cos, double q) {
        double alpha = Math.sin(omega) / (2.0 * q);
        
        double a0 = 1.0 + alpha;
        double a1 = -2.0 * omega_cos;
        double a2 = 1.0 - alpha;
        
        return new double[]{1.0, a1/a0, a2/a0};
    }
    
    /**
     * 计算高通滤波器的归一化分子系数 {b0/a0, b1/a0, b2/a0}
     */
    private static double[] calculateHighPassNumerator(double omega, double omega_cos, double q) {
        double alpha = Math.sin(omega) / (2.0 * q);
        
        double a0 = 1.0 + alpha;
        
        // b1 is negative and twice b0 in size, so the taps sum to zero and DC is blocked; at 1000
        // Hz and q = 0.707, b0 ≈ 0.9548.
        return new double[]{(1.0 + omega_cos) / 2.0 / a0, -(1.0 + omega_cos) / a0, (1.0 + omega_cos) / 2.0 / a0};
    }
    
    /**
     * 将系数转换为20字节的字节数组
     * 
     * 格式说明：
     * - 每个系数乘以 2^30 并四舍五入取整
     * - 输出顺序为 b0, b1, b2, -a1, -a2
     * - 每个32位整数转换为4字节（小端序）
     * - 总共5个系数，每个4字节，总共20字节
     * 
     * @param denCoeffs 归一化分母系数 {1, a1, a2}
     * @param numCoeffs 归一化分子系数 {b0, b1, b2}
     * @return 20字节的字节数组
     */
    private static byte[] convertCoefficientsToByteArray(double[] denCoeffs, double[] numCoeffs) {
        // 量化系数
        int[] quantizedCoeffs = quantizeCoefficients(denCoeffs, numCoeffs);
        
        // 转换为4字节数组（小端序）
        byte[] result = new byte[RESULT_ARRAY_SIZE];
        // Coefficient i occupies bytes 4i to 4i+3, lowest byte first, so 2^30 (0x40000000) is
        // written as 00 00 00 40.
        for (int i = 0; i < quantizedCoeffs.length; i++) {
            int coeff = quantizedCoeffs[i];
            int startIndex = i * BYTES_PER_COEFFICIENT;
            result[startIndex] = (byte) coeff;
            result[startIndex + 1] = (byte) (coeff >> 8);
            result[startIndex + 2] = (byte) (coeff >> 16);
            result[startIndex + 3] = (byte) (coeff >> 24);
        }
        return result;
    }
    
    /**
     * 量化系数：乘以2^30、取整，分母的后两个系数取反
     * 
     * @param denCoeffs 归一化分母系数 {1, a1, a2}
     * @param numCoeffs 归一化分子系数 {b0, b1, b2}
     * @return 量化后的整数数组 {b0, b1, b2, -a1, -a2}
     */
    private static int[] quantizeCoefficients(double[] denCoeffs, double[] numCoeffs) {
        // The denominator's first entry is quantized but not output.
        int[] quantizedDen = new int[denCoeffs.length];
        int[] quantizedNum = new int[numCoeffs.length];
        
        // 分母系数：乘以2^30后取整
        for (int i = 0; i < denCoeffs.length; i++) {
            double value = denCoeffs[i];
            // Q2.30 fixed point: 0.5 becomes 536870912. Values of 2.0 or more (or below -2.0)
            // exceed int range; the double-to-int cast saturates them at Integer.MAX_VALUE
            // (Integer.MIN_VALUE).
            quantizedDen[i] = (int) Math.floor(value * 1073741824.0 + 0.5);
        }
        
        // 分子系数：乘以2^30后取整
        for (int i = 0; i < numCoeffs.length; i++) {
            double value = numCoeffs[i];
            // Adding 0.5 before floor rounds halves upward: 2.5 units becomes 3, and -2.5 becomes
            // -2.
            quantizedNum[i] = (int) Math.floor(value * 1073741824.0 + 0.5);
        }
        
        // The quantized a0 is dropped, and a1 and a2 go out negated, so the low-pass example's
        // a1/a0 ≈ -1.9075 is sent as about +2.048 billion.
        return new int[]{quantizedNum[0], quantizedNum[1], quantizedNum[2], -quantizedDen[1], -quantizedDen[2]};
    }
}
