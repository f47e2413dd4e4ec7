/*
 * Disposal result for a Compose effect that installs the no-op SPV listener when the effect is
 * disposed.
 */
package com.lanroza.link.ui.screens.devices

import androidx.compose.runtime.DisposableEffectResult
import com.lanroza.link.communication.usb.UsbCommunication

private class UpgradeDisposer(
    private val usbCommunication: UsbCommunication
) : DisposableEffectResult {
    override fun dispose() {
        usbCommunication.setEventListener(ClearedSpvEventListener)
    }
}
