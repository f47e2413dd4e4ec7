/*
 * Applies a downloaded config, identified by uuid, to the connected device through LanroZaPeqApi
 * and reports the outcome as a Result.
 */
package com.lanroza.link.ui.screens.eq

import android.content.Context
import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.network.LanroZaPeqApi

/**
 * 执行已下载配置的应用结果封装。
 */
class ApplyDownloadedConfigResult(
    private val context: Context,
    private val uuid: String,
    private val usbCommunication: UsbCommunication?,
) {
    // A missing USB connection is reported as a failed result, not thrown
    operator fun invoke(): Result<Unit> = runCatching {
        LanroZaPeqApi.applyDownloadedConfigToDevice(context, uuid, usbCommunication!!)
    }
}
