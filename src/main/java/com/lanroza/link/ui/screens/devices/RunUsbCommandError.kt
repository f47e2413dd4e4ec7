/*
 * Runs a USB command only while SPV is connected, returning the thrown error instead of raising
 * it, or null on success.
 */
package com.lanroza.link.ui.screens.devices

import com.lanroza.link.communication.usb.UsbCommunication

internal fun runUsbCommandError(
    communication: UsbCommunication,
    spvNotConnectedMessage: String,
    command: () -> Unit,
): Throwable? = runCatching {
    if (!communication.isSpvConnected) {
        throw IllegalStateException(spvNotConnectedMessage)
    }
    command()
}.exceptionOrNull()
