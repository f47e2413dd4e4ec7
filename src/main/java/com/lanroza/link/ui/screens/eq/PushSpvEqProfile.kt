/*
 * Writes the editor's bands and global gain to the device in one batch, which also saves them to
 * flash. Blocking: call it off the main thread.
 */
package com.lanroza.link.ui.screens.eq

import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.ui.models.eq.EqBand
import kotlin.math.roundToInt

internal fun pushSpvEqProfile(
    communication: UsbCommunication,
    bands: List<EqBand>,
    globalGain: Float,
    globalEnabled: Boolean
) {
    // The arrays go in SpvProtocol.setSpvPeq's order (band index, frequency, gain, Q, filter
    // type).
    communication.applySpvPeqProfile(
        IntArray(bands.size) { it },
        IntArray(bands.size) { bands[it].frequencyHz.roundToInt() },
        DoubleArray(bands.size) { bands[it].gainDb.toDouble() },
        DoubleArray(bands.size) { bands[it].q.toDouble() },
        IntArray(bands.size) { bands[it].filter.spvType },
        if (globalEnabled) globalGain.toDouble() else 0.0
    )
}
