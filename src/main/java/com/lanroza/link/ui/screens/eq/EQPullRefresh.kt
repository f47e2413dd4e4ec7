/*
 * Sets a refreshing flag, runs refreshVisibleTab with all other arguments passed through
 * unchanged, and clears the flag afterwards, so the flag is true for exactly as long as that call
 * suspends.
 */
package com.lanroza.link.ui.screens.eq

import android.content.Context

import androidx.compose.runtime.MutableState

import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.network.LanroZaLocalPeqConfigItem
import com.lanroza.link.network.LanroZaPeqConfigItem

/**
 * usbCommunication may be null and is forwarded as is.
 */
suspend fun pullRefresh(
    isRefreshing: MutableState<Boolean>,
    context: Context,
    downloadedConfigIds: MutableState<Set<String>>,
    localConfigs: MutableState<List<LanroZaLocalPeqConfigItem>>,
    usbCommunication: UsbCommunication?,
    activeDownloadedConfigIds: MutableState<Set<String>>,
    activeLocalConfigIds: MutableState<Set<String>>,
    tab: MutableState<EQTab>,
    officialLoading: MutableState<Boolean>,
    officialLoadError: MutableState<String?>,
    officialConfigs: MutableState<List<LanroZaPeqConfigItem>>,
    saveFailedMessage: String,
    cloudConfigs: MutableState<List<LanroZaPeqConfigItem>>,
    cloudLoading: MutableState<Boolean>,
    cloudLoadError: MutableState<String?>,
) {
    // Set before the call so observers see the flag raised for the whole suspension.
    isRefreshing.value = true
    try {
        refreshVisibleTab(
            context = context,
            downloadedConfigIds = downloadedConfigIds,
            localConfigs = localConfigs,
            usbCommunication = usbCommunication,
            activeDownloadedConfigIds = activeDownloadedConfigIds,
            activeLocalConfigIds = activeLocalConfigIds,
            tab = tab,
            officialLoading = officialLoading,
            officialLoadError = officialLoadError,
            officialConfigs = officialConfigs,
            saveFailedMessage = saveFailedMessage,
            cloudConfigs = cloudConfigs,
            cloudLoading = cloudLoading,
            cloudLoadError = cloudLoadError
        )
    } finally {
        // Inside finally, so the flag is reset even if refreshVisibleTab throws or the coroutine
        // is cancelled; the exception still reaches the caller.
        isRefreshing.value = false
    }
}
