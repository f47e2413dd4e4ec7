/*
 * Checks the SPV connection and treats any exception from the check as not connected.
 */
package com.lanroza.link.ui.screens.eq

import com.lanroza.link.communication.usb.UsbCommunication

internal suspend fun isSpvConnectedSafely(
    communication: UsbCommunication
): Boolean {
    return runCatching { communication.isSpvConnected() }.getOrDefault(false)
}
