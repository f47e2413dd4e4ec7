/*
 * Applies a stored local config file to the device, and any thrown error, including one from a
 * null communication, comes back as a failed Result.
 */
package com.lanroza.link.ui.screens.eq

import android.content.Context
import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.network.LanroZaPeqApi

internal suspend fun applyLocalConfigResult(
    context: Context,
    filePath: String,
    communication: UsbCommunication?
): Result<Unit> {
    return runCatching {
        LanroZaPeqApi.applyLocalConfigToDevice(context, filePath, communication!!)
    }
}
