/*
 * Starts an SPV firmware upgrade on the USB connection from the given file.
 */
package com.lanroza.link.ui.screens.devices

import com.lanroza.link.communication.usb.UsbCommunication

import java.io.File

internal suspend fun startFirmwareUpgrade(usbCommunication: UsbCommunication, firmwareFile: File) {
    // The upgrade takes a path string; absolutePath resolves a relative File against the working
    // directory first.
    usbCommunication.startSpvUpgrade(firmwareFile.absolutePath)
}
