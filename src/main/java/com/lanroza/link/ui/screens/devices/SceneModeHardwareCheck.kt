/*
 * Applies a scene mode's PEQ preset only while SPV is connected, returning the failure instead of
 * throwing it, or null on success.
 */
package com.lanroza.link.ui.screens.devices

import com.lanroza.link.communication.usb.UsbCommunication

internal suspend fun sceneModeHardwareError(
    communication: UsbCommunication,
    spvNotConnectedMessage: String,
    mode: String,
): Throwable? = runCatching {
    if (!communication.isSpvConnected) {
        throw IllegalStateException(spvNotConnectedMessage)
    }
    applySceneModePeqPreset(communication, mode)
}.exceptionOrNull()
