/*
 * Pushes a band snapshot with global gain and enable flag to the device, returning the thrown
 * error, or null on success.
 */
package com.lanroza.link.ui.screens.eq

import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.ui.models.eq.EqBand

internal suspend fun pushSpvEqProfileOrError(
    communication: UsbCommunication,
    bandsSnapshot: List<EqBand>,
    globalGain: Float,
    globalEnabled: Boolean
): Throwable? {
    return runCatching {
        // When the device is not connected, nothing is sent and that is returned as the error.
        if (communication.isSpvConnected()) {
            pushSpvEqProfile(communication, bandsSnapshot, globalGain, globalEnabled)
        } else {
            throw IllegalStateException()
        }
    }.exceptionOrNull()
}
