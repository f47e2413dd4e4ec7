package com.lanroza.link.ui.screens.devices

import com.lanroza.link.communication.usb.UsbCommunication

internal suspend fun readDeviceInfo(
    usbCommunication: UsbCommunication,
): Triple<String?, String?, String?>? = runCatching {
    val usbProductName = usbCommunication.getProductName()?.takeIf { it.isNotBlank() }
    val spvFirmwareVersion = if (usbCommunication.isSpvConnected()) {
        // A failed firmware read yields a null version instead of discarding the product name and
        // cache key.
        runCatching {
            usbCommunication.getSpvFirmwareVersion()
        }.getOrNull()?.takeIf { it.isNotBlank() }
    } else {
        null
    }
    // No cache key leaves the key slot null and keeps the product name and firmware version.
    val cacheKey = usbCommunication.getCurrentDeviceCacheKey()?.takeIf { it.isNotBlank() }
    Triple(usbProductName, spvFirmwareVersion, cacheKey)
}.getOrNull()
