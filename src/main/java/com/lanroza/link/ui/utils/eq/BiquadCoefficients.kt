/*
 * Holds the six coefficients of one second-order filter section.
 */
package com.lanroza.link.ui.utils.eq

internal data class BiquadCoefficients(
    val b0: Double,
    val b1: Double,
    val b2: Double,
    val a0: Double,
    val a1: Double,
    val a2: Double
)
