/*
 * Forwards to the USB connection's enterSpvUpdateMode and suspends until it returns, adding no
 * logic.
 */
package com.lanroza.link.ui.screens.devices

import com.lanroza.link.communication.usb.UsbCommunication

internal suspend fun enterSpvUpdateMode(usbCommunication: UsbCommunication) {
    usbCommunication.enterSpvUpdateMode()
}
