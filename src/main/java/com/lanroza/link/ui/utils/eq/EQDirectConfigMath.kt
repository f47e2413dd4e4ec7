/*
 * Helpers for an EQ editor: they parse and clamp user input, format values for display, and map
 * frequencies onto a log axis normalized to 0..1. computeEqCurveSamples spaces samples evenly on
 * that axis and converts each sample back to Hz. For each sample it sums every band's dB response
 * from biquadMagnitudeDb. That function builds coefficients for the band's filter type and
 * evaluates numerator and denominator on the unit circle through evalBiquad.
 * computeBandHighlightRange turns a band's Q into an octave bandwidth and returns the normalized
 * span it covers.
 */
package com.lanroza.link.ui.utils.eq

import com.lanroza.link.ui.models.eq.EqBand
import com.lanroza.link.ui.models.eq.EqFilterType
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

fun parseInputFloat(value: String): Float? {
    // A comma is accepted as the decimal separator, so "1,5" parses as 1.5; blank input gives
    // null.
    val trimmed = value.trim().replace(",", ".")
    if (trimmed.isEmpty()) return null
    return trimmed.toFloatOrNull()
}

fun clampFrequency(value: Float): Float = value.coerceIn(20f, 20000f)

fun clampGain(value: Float): Float = value.coerceIn(-15f, 15f)

fun clampQ(value: Float): Float = value.coerceIn(0.1f, 10f)

fun formatGainDb(value: Float): String =
    // Adding 0f turns -0.0 into 0.0, which would otherwise print as "+-0.0".
    (if (value >= 0) "+" else "") + String.format("%.1f", value + 0f) + " dB"

/**
 * From 1000 Hz up the output switches to kHz with one decimal, e.g. 1500 becomes "1.5kHz".
 */
fun formatFrequency(valueHz: Float): String {
    return if (valueHz >= 1000f) {
        String.format("%.1fkHz", valueHz / 1000f)
    } else {
        String.format("%.0fHz", valueHz)
    }
}

fun formatQValue(value: Float): String =
    String.format("%.1f", value)

/**
 * Requires min > 0 for log10. For the range 20..20000, 632.5 Hz (the geometric mean) maps to 0.5.
 */
fun logToNormalized(value: Float, min: Float, max: Float): Float {
    val clamped = value.coerceIn(min, max)
    val minLog = log10(min)
    val maxLog = log10(max)
    val logValue = log10(clamped)
    return ((logValue - minLog) / (maxLog - minLog)).coerceIn(0f, 1f)
}

/**
 * Inverse of logToNormalized: 0.5 over 20..20000 gives about 632 Hz.
 */
fun normalizedToLog(normalized: Float, min: Float, max: Float): Float {
    val clamped = normalized.coerceIn(0f, 1f)
    val minLog = log10(min)
    val maxLog = log10(max)
    return 10f.pow(minLog + (maxLog - minLog) * clamped)
}

fun computeEqCurveSamples(
    bands: List<EqBand>,
    minFreq: Float,
    maxFreq: Float,
    sampleCount: Int = 120,
    sampleRate: Float = 48000f
): List<CurvePoint> {
    // With fewer than two samples, the step 1/(sampleCount-1) would divide by zero.
    if (sampleCount <= 1) return emptyList()
    return List(sampleCount) { index ->
        val xNorm = index / (sampleCount - 1).toFloat()
        val freq = normalizedToLog(xNorm, minFreq, maxFreq)
        // Cascaded sections multiply in linear magnitude, so their dB responses add; an empty band
        // list yields a flat 0 dB line.
        val gain = bands.fold(0f) { acc, band ->
            acc + biquadMagnitudeDb(freq, sampleRate, band)
        }
        CurvePoint(xNorm, gain)
    }
}

fun computeBandHighlightRange(
    band: EqBand,
    minFreq: Float,
    maxFreq: Float,
    sampleCount: Int = 200,
    sampleRate: Float = 48000f
): Pair<Float, Float>? {
    if (sampleCount <= 1) return null
    val centerFreq = band.frequencyHz.coerceIn(minFreq, maxFreq)
    val bandwidthOctaves = computeBandwidthOctaves(band.q.coerceAtLeast(0.1f))
    val halfBandwidth = bandwidthOctaves / 2f
    // The edges sit at center / 2^(BW/2) and center × 2^(BW/2), symmetric on the log axis. A
    // one-octave band at 1 kHz spans about 707 to 1414 Hz.
    val freqLow = (centerFreq / 2.0.pow(halfBandwidth.toDouble())).toFloat().coerceIn(minFreq, maxFreq)
    val freqHigh = (centerFreq * 2.0.pow(halfBandwidth.toDouble())).toFloat().coerceIn(minFreq, maxFreq)
    val xLow = logToNormalized(freqLow, minFreq, maxFreq)
    val xHigh = logToNormalized(freqHigh, minFreq, maxFreq)
    // A band clamped entirely against one end of the axis collapses to zero width and gives null.
    if (xHigh <= xLow) return null
    return xLow to xHigh
}

/**
 * Returns log2 of the upper-to-lower edge ratio. For Q 1.414, alpha is 0.354 and the ratio is 2,
 * giving 1 octave; Q 1 gives about 1.39 octaves.
 */
private fun computeBandwidthOctaves(q: Float): Float {
    val alpha = 1.0 / (2.0 * q.toDouble())
    val term = sqrt(alpha * alpha + 1.0)
    val ratio = (term + alpha) / (term - alpha)
    return (ln(ratio) / ln(2.0)).toFloat()
}

private fun biquadMagnitudeDb(frequencyHz: Float, sampleRate: Float, band: EqBand): Float {
    val nyquist = sampleRate / 2f
    // Keeping the center below Nyquist keeps w0 under pi; at 48 kHz the highest allowed center is
    // 23999 Hz.
    val safeFreq = band.frequencyHz.coerceIn(20f, nyquist - 1f)
    val q = band.q.coerceAtLeast(0.1f)
    val w0 = 2.0 * Math.PI * (safeFreq / sampleRate)
    val cosW0 = cos(w0)
    val sinW0 = sin(w0)
    val alpha = sinW0 / (2.0 * q)
    // Amplitude factor per section half: +6 dB gives a ≈ 1.413, and the peaking response reaches
    // a² at its center.
    val a = 10.0.pow(band.gainDb / 40.0)
    // The frequency being evaluated, in radians per sample.
    val w = 2.0 * Math.PI * (frequencyHz / sampleRate)

    val coeff = when (band.filter) {
        EqFilterType.LowShelf -> {
            val sqrtA = sqrt(a)
            // Shelves use a fixed slope from sin(w0)·√2/2 and ignore band.q.
            val alphaShelf = (sinW0 / 2.0) * sqrt(2.0)
            val b0 = a * ((a + 1.0) - (a - 1.0) * cosW0 + 2.0 * sqrtA * alphaShelf)
            val b1 = 2.0 * a * ((a - 1.0) - (a + 1.0) * cosW0)
            val b2 = a * ((a + 1.0) - (a - 1.0) * cosW0 - 2.0 * sqrtA * alphaShelf)
            val aa0 = (a + 1.0) + (a - 1.0) * cosW0 + 2.0 * sqrtA * alphaShelf
            val aa1 = -2.0 * ((a - 1.0) + (a + 1.0) * cosW0)
            val aa2 = (a + 1.0) + (a - 1.0) * cosW0 - 2.0 * sqrtA * alphaShelf
            BiquadCoefficients(b0, b1, b2, aa0, aa1, aa2)
        }
        EqFilterType.HighShelf -> {
            val sqrtA = sqrt(a)
            val alphaShelf = (sinW0 / 2.0) * sqrt(2.0)
            val b0 = a * ((a + 1.0) + (a - 1.0) * cosW0 + 2.0 * sqrtA * alphaShelf)
            val b1 = -2.0 * a * ((a - 1.0) + (a + 1.0) * cosW0)
            val b2 = a * ((a + 1.0) + (a - 1.0) * cosW0 - 2.0 * sqrtA * alphaShelf)
            val aa0 = (a + 1.0) - (a - 1.0) * cosW0 + 2.0 * sqrtA * alphaShelf
            val aa1 = 2.0 * ((a - 1.0) - (a + 1.0) * cosW0)
            val aa2 = (a + 1.0) - (a - 1.0) * cosW0 - 2.0 * sqrtA * alphaShelf
            BiquadCoefficients(b0, b1, b2, aa0, aa1, aa2)
        }
        // The pass filters use Q through alpha and ignore gainDb.
        EqFilterType.LowPass -> {
            val b0 = (1.0 - cosW0) / 2.0
            val b1 = 1.0 - cosW0
            val b2 = (1.0 - cosW0) / 2.0
            val aa0 = 1.0 + alpha
            val aa1 = -2.0 * cosW0
            val aa2 = 1.0 - alpha
            BiquadCoefficients(b0, b1, b2, aa0, aa1, aa2)
        }
        EqFilterType.HighPass -> {
            val b0 = (1.0 + cosW0) / 2.0
            val b1 = -(1.0 + cosW0)
            val b2 = (1.0 + cosW0) / 2.0
            val aa0 = 1.0 + alpha
            val aa1 = -2.0 * cosW0
            val aa2 = 1.0 - alpha
            BiquadCoefficients(b0, b1, b2, aa0, aa1, aa2)
        }
        // Peaking and any other filter type
        else -> {
            val b0 = 1.0 + alpha * a
            val b1 = -2.0 * cosW0
            val b2 = 1.0 - alpha * a
            val aa0 = 1.0 + alpha / a
            val aa1 = -2.0 * cosW0
            val aa2 = 1.0 - alpha / a
            BiquadCoefficients(b0, b1, b2, aa0, aa1, aa2)
        }
    }

    val (numRe, numIm) = evalBiquad(coeff.b0, coeff.b1, coeff.b2, w)
    val (denRe, denIm) = evalBiquad(coeff.a0, coeff.a1, coeff.a2, w)
    val denomMag = denRe * denRe + denIm * denIm
    // The gain is |N(e^jw)| / |D(e^jw)|; a zero denominator gives a ratio of 0, so the result is
    // negative infinity dB.
    val ratio = if (denomMag == 0.0) 0.0 else sqrt((numRe * numRe + numIm * numIm) / denomMag)
    return (20.0 * ln(ratio) / ln(10.0)).toFloat()
}

/**
 * Evaluates c0 + c1·e^(-jw) + c2·e^(-2jw) and returns its real and imaginary parts; it serves both
 * numerator and denominator coefficients.
 */
private fun evalBiquad(b0: Double, b1: Double, b2: Double, w: Double): Pair<Double, Double> {
    val cosW = cos(w)
    val sinW = sin(w)
    val cos2W = cos(2.0 * w)
    val sin2W = sin(2.0 * w)
    val re = b0 + b1 * cosW + b2 * cos2W
    val im = -(b1 * sinW + b2 * sin2W)
    return re to im
}
