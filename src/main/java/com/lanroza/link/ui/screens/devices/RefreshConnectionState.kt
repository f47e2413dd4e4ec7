/*
 * Runs a manual connection refresh: it raises the refreshing flag, waits, re-checks the USB device
 * into connectionState, then lowers the flag.
 */
package com.lanroza.link.ui.screens.devices

import androidx.compose.runtime.MutableState
import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.ui.utils.isSupportedConnectedDevice
import kotlinx.coroutines.delay

internal suspend fun refreshConnectionState(
    connectionState: MutableState<Boolean>,
    communication: UsbCommunication,
    isRefreshing: MutableState<Boolean>,
) {
    setRefreshing(isRefreshing, true)
    // The refreshing flag stays true for at least these 800 ms before the check runs.
    delay(800L)
    connectionState.value = isSupportedConnectedDevice(communication)
    setRefreshing(isRefreshing, false)
}

private fun setRefreshing(state: MutableState<Boolean>, refreshing: Boolean) { state.value = refreshing }
