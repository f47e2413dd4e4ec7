/*
 * Enum naming three input kinds: Frequency, Gain and Q.
 */
package com.lanroza.link.ui.screens.eq

internal enum class InputField { Frequency, Gain, Q }
