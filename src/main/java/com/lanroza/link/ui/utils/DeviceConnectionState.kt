/*
 * Shares a Boolean connection flag through Compose and checks whether the attached USB device is a
 * known catalog product. A screen creates the state with rememberDeviceConnectionState and passes
 * it to ProvideDeviceConnectionState, so that descendants can read and set it through
 * LocalDeviceConnectionState. isSupportedConnectedDevice is a suspend function that does its work
 * on the IO dispatcher.
 */
package com.lanroza.link.ui.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.network.LanroZaCatalogApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

val LocalDeviceConnectionState: ProvidableCompositionLocal<MutableState<Boolean>> =
    compositionLocalOf<MutableState<Boolean>> {
        // Reading the local outside a ProvideDeviceConnectionState scope fails here at once,
        // rather than handing back a silent default.
        throw IllegalStateException("No DeviceConnectionState provided")
    }

/**
 * remember has no keys, so initial only matters on the first composition and later changes to it
 * are ignored.
 */
@Composable
fun rememberDeviceConnectionState(initial: Boolean = false): MutableState<Boolean> = remember {
    mutableStateOf(initial)
}

@Composable
fun ProvideDeviceConnectionState(
    state: MutableState<Boolean>,
    content: @Composable () -> Unit
) {
    CompositionLocalProvider(LocalDeviceConnectionState provides state) {
        content()
    }
}

suspend fun isSupportedConnectedDevice(usbCommunication: UsbCommunication): Boolean {
    return withContext(Dispatchers.IO) {
        // A device that is not connected is rejected before any catalog lookup.
        if (!usbCommunication.isConnected()) return@withContext false

        // A null or blank product name becomes empty and yields false.
        val model = usbCommunication.productName?.trim().orEmpty()
        if (model.isEmpty()) return@withContext false

        // Any exception from the lookup counts as an unsupported device.
        val supported = runCatching {
            LanroZaCatalogApi.findProductByModel(model) != null
        }.getOrDefault(false)

        // The same device must still be attached once the catalog lookup has finished.
        usbCommunication.isConnected() &&
            usbCommunication.productName?.trim().orEmpty().equals(model, ignoreCase = true) &&
            supported
    }
}
