/*
 * File-private enum naming three input kinds: Frequency, Gain and Q.
 */
package com.lanroza.link.ui.screens.eq

private enum class InputField { Frequency, Gain, Q }
