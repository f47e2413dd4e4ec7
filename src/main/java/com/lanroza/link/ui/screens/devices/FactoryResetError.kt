/*
 * Runs an SPV factory reset and returns null on success, or the caught error instead of throwing
 * it.
 */
package com.lanroza.link.ui.screens.devices

import com.lanroza.link.communication.usb.UsbCommunication

/**
 * SPV 恢复出厂设置。
 */
internal suspend fun factoryResetError(
    usbCommunication: UsbCommunication,
    spvNotConnectedMessage: String,
): Throwable? = try {
    // A missing SPV connection becomes an error that carries the given message.
    if (!usbCommunication.isSpvConnected()) {
        throw IllegalStateException(spvNotConnectedMessage)
    }
    usbCommunication.spvFactoryReset()
    null
} catch (error: Throwable) {
    error
}
