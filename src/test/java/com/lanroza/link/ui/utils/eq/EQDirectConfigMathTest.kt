package com.lanroza.link.ui.utils.eq

import com.lanroza.link.ui.models.eq.EqBand
import com.lanroza.link.ui.models.eq.EqFilterType
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Checks the EQ editor's pure math: the summed biquad response curve, the log frequency axis, the
 * highlighted span of a band, and the parsing, clamping and formatting of user input.
 */
class EQDirectConfigMathTest {
    // sampleCount 2 over [f, f] evaluates the summed response exactly at f.
    private fun gainAt(band: EqBand, f: Float) = computeEqCurveSamples(listOf(band), f, f, sampleCount = 2)[0].gainDb

    @Test
    fun curveMatchesTheTextbookBiquadsAt48kHz() {
        // A peak reaches its full gain at its centre for either sign, and a 0 dB peak is flat at
        // any frequency.
        assertEquals(6.000f, gainAt(EqBand(1000f, 6f, 1f, EqFilterType.Peak), 1000f), 1e-3f)
        assertEquals(-6.000f, gainAt(EqBand(1000f, -6f, 2f, EqFilterType.Peak), 1000f), 1e-3f)
        assertEquals(0f, gainAt(EqBand(1000f, 0f, 1f, EqFilterType.Peak), 3000f), 1e-3f)
        val lowShelf = EqBand(100f, 6f, 0.7f, EqFilterType.LowShelf)
        // A shelf gives half its gain at its corner, 3 of 6 dB. The low shelf is almost at full
        // gain at 20 Hz and near 0 at 20 kHz.
        assertEquals(3.000f, gainAt(lowShelf, 100f), 1e-3f)
        assertEquals(5.990f, gainAt(lowShelf, 20f), 1e-3f)
        assertEquals(0f, gainAt(lowShelf, 20000f), 1e-2f)
        val highShelf = EqBand(8000f, 6f, 0.7f, EqFilterType.HighShelf)
        assertEquals(3.000f, gainAt(highShelf, 8000f), 1e-3f)
        assertEquals(0f, gainAt(highShelf, 20f), 1e-2f)
        // Pass filters with Q 1/√2 sit at 20·log10(1/√2) ≈ -3.0103 dB at the cutoff. With Q 2 the
        // low-pass peaks there at 20·log10(2) ≈ 6.0206 dB.
        assertEquals(-3.0103f, gainAt(EqBand(1000f, 0f, 0.70710677f, EqFilterType.LowPass), 1000f), 1e-3f)
        assertEquals(6.0206f, gainAt(EqBand(1000f, 0f, 2f, EqFilterType.LowPass), 1000f), 1e-3f)
        assertEquals(-3.0103f, gainAt(EqBand(1000f, 0f, 0.7071f, EqFilterType.HighPass), 1000f), 1e-3f)

        // With no bands, the default 120 samples are all 0 dB and span xNorm 0 to 1. A sampleCount
        // of 1 gives an empty list.
        val flat = computeEqCurveSamples(emptyList(), 20f, 20000f)
        assertEquals(120, flat.size)
        assertTrue(flat.all { it.gainDb == 0f })
        assertEquals(0f, flat.first().xNorm)
        assertEquals(1f, flat.last().xNorm)
        assertTrue(computeEqCurveSamples(emptyList(), 20f, 20000f, sampleCount = 1).isEmpty())
    }

    @Test
    fun axisMappingAndBandHighlight() {
        // log(1000/20) / log(20000/20) = log10(50)/3 ≈ 0.566323. 5 Hz lies below the range and
        // clamps to 0.
        assertEquals(0.566323f, logToNormalized(1000f, 20f, 20000f), 1e-5f)
        assertEquals(0f, logToNormalized(5f, 20f, 20000f))
        // The inverse gives 20 × 1000^0.5 ≈ 632.456 Hz for 0.5, and 1 maps to the top of the
        // range.
        assertEquals(632.456f, normalizedToLog(0.5f, 20f, 20000f), 1e-2f)
        assertEquals(20000f, normalizedToLog(1f, 20f, 20000f), 1e-2f)
        assertEquals(440f, normalizedToLog(logToNormalized(440f, 20f, 20000f), 20f, 20000f), 1e-2f)
        // Q √2 spans one octave: 707.1 to 1414.2 Hz.
        val (low, high) = computeBandHighlightRange(EqBand(1000f, 0f, 1.4142135f, EqFilterType.Peak), 20f, 20000f)!!
        // log10(707.1/20)/3 ≈ 0.51615 and log10(1414.2/20)/3 ≈ 0.61650.
        assertEquals(0.51615f, low, 1e-4f)
        assertEquals(0.61650f, high, 1e-4f)
    }

    @Test
    fun inputIsParsedClampedAndFormatted() {
        // Spaces are trimmed and a comma is taken as the decimal point. Empty or non-numeric text
        // gives null.
        assertEquals(2.5f, parseInputFloat(" 2,5 "))
        assertNull(parseInputFloat(""))
        assertNull(parseInputFloat("abc"))
        // Frequency is held to 20 Hz–20 kHz, gain to no lower than -15 dB, and Q to 0.1–10.
        assertEquals(20f, clampFrequency(10f))
        assertEquals(20000f, clampFrequency(25000f))
        assertEquals(-15f, clampGain(-20f))
        assertEquals(0.1f, clampQ(0f))
        assertEquals(10f, clampQ(12f))
        // Every filter type survives the SPV code round trip, and the unknown code 9 falls back to
        // Peak.
        EqFilterType.entries.forEach { assertEquals(it, EqFilterType.fromSpvType(it.spvType)) }
        assertEquals(EqFilterType.Peak, EqFilterType.fromSpvType(9))

        // The locale is forced to US so the decimal separator is a point. It is restored
        // afterwards so other tests keep their own locale.
        val saved = Locale.getDefault()
        Locale.setDefault(Locale.US)
        try {
            assertEquals("+3.0 dB", formatGainDb(3f))
            // -2.25 is printed as -2.3, and negative zero as +0.0.
            assertEquals("-2.3 dB", formatGainDb(-2.25f))
            assertEquals("+0.0 dB", formatGainDb(-0f))
            assertEquals("999Hz", formatFrequency(999f))
            // Below 1000 Hz the value is shown in whole hertz; from 1000 Hz it is shown in kHz
            // with one decimal.
            assertEquals("1.0kHz", formatFrequency(1000f))
            assertEquals("12.5kHz", formatFrequency(12500f))
            assertEquals("0.7", formatQValue(0.707f))
        } finally {
            Locale.setDefault(saved)
        }
    }
}
