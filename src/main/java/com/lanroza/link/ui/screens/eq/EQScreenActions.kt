/*
 * The library's handlers that the card actions and pullRefresh call: download, apply (downloaded
 * or local), the local-state refresh with its downloaded and active marks, the visible tab's
 * reload, and the setters of the sort menu and the two pending-delete slots. The network and USB
 * work runs on Dispatchers.IO; the state holders are written on the caller's dispatcher.
 */
package com.lanroza.link.ui.screens.eq

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.network.LanroZaLocalPeqConfigItem
import com.lanroza.link.network.LanroZaPeqApi
import com.lanroza.link.network.LanroZaPeqConfigItem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each setter writes the given value straight into its holder; passing null to either delete
 * setter leaves that slot empty.
 */
internal fun setShowSortMenu(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setPendingDelete(state: MutableState<EQCloudConfigCard?>, value: EQCloudConfigCard?) { state.value = value }
internal fun setPendingLocalDelete(state: MutableState<EQConfigCard?>, value: EQConfigCard?) { state.value = value }

// A tap on a config that is already downloading, or that no loaded list holds, does nothing.
internal fun handleDownload(
    coroutineScope: CoroutineScope,
    downloadingConfigIds: MutableState<Set<String>>,
    officialConfigs: MutableState<List<LanroZaPeqConfigItem>>,
    cloudConfigs: MutableState<List<LanroZaPeqConfigItem>>,
    context: Context,
    downloadedConfigIds: MutableState<Set<String>>,
    saveFailedMessage: String,
    configId: String,
) {
    // The id goes into the downloading set on the caller's dispatcher, before the coroutine
    // starts, so a second tap that arrives before the launch runs is already refused here.
    if (configId in downloadingConfigIds.value) return
    // The official list comes first in the concatenation, so if both lists hold the same uuid,
    // firstOrNull returns the official entry.
    val item = (officialConfigs.value + cloudConfigs.value).firstOrNull { it.uuid == configId } ?: return
    downloadingConfigIds.value += configId
    coroutineScope.launch {
        try {
            // Only the download runs on IO; onSuccess and onFailure run after withContext returns,
            // so the downloaded mark and the toast happen back on the caller's dispatcher. A
            // failure with no message shows saveFailedMessage.
            withContext(Dispatchers.IO) { downloadConfigResult(context, item) }
                .onSuccess { downloadedConfigIds.value += configId }
                .onFailure { showToast(context, it.message ?: saveFailedMessage) }
        } finally {
            // This sits in finally so the id leaves the set after success, failure or cancellation
            // alike; if it stayed, the guard above would ignore every later tap on this card.
            downloadingConfigIds.value -= configId
        }
    }
}

// Taps are ignored while the same config is still downloading or applying.
internal fun handleApply(
    coroutineScope: CoroutineScope,
    applyingConfigIds: MutableState<Set<String>>,
    downloadingConfigIds: MutableState<Set<String>>,
    context: Context,
    usbCommunication: UsbCommunication?,
    applySuccessMessage: String,
    downloadedConfigIds: MutableState<Set<String>>,
    localConfigs: MutableState<List<LanroZaLocalPeqConfigItem>>,
    activeDownloadedConfigIds: MutableState<Set<String>>,
    activeLocalConfigIds: MutableState<Set<String>>,
    saveFailedMessage: String,
    configId: String,
) {
    // This only checks for a download in progress; the duplicate-apply check is done by
    // launchApply against applyingConfigIds.
    if (configId in downloadingConfigIds.value) return
    // A new RefreshLocalStateAction is built from the same holders on each tap, and launchApply
    // invokes it only after a successful apply. The apply itself builds an
    // ApplyDownloadedConfigResult and invokes it.
    launchApply(
        coroutineScope, applyingConfigIds, context, applySuccessMessage, saveFailedMessage, configId,
        RefreshLocalStateAction(
            context, downloadedConfigIds, localConfigs, usbCommunication,
            activeDownloadedConfigIds, activeLocalConfigIds,
        ),
    ) { ApplyDownloadedConfigResult(context, configId, usbCommunication)() }
}

// A local config's id is its file path.
internal fun handleApplyLocal(
    coroutineScope: CoroutineScope,
    applyingLocalConfigIds: MutableState<Set<String>>,
    context: Context,
    usbCommunication: UsbCommunication?,
    applySuccessMessage: String,
    downloadedConfigIds: MutableState<Set<String>>,
    localConfigs: MutableState<List<LanroZaLocalPeqConfigItem>>,
    activeDownloadedConfigIds: MutableState<Set<String>>,
    activeLocalConfigIds: MutableState<Set<String>>,
    saveFailedMessage: String,
    configId: String,
) {
    // There is no downloading check here. Local applies are tracked in applyingLocalConfigIds, so
    // a local path and a downloaded id are guarded by separate sets.
    launchApply(
        coroutineScope, applyingLocalConfigIds, context, applySuccessMessage, saveFailedMessage, configId,
        RefreshLocalStateAction(
            context, downloadedConfigIds, localConfigs, usbCommunication,
            activeDownloadedConfigIds, activeLocalConfigIds,
        ),
    ) { applyLocalConfigResult(context, filePath = configId, communication = usbCommunication) }
}

// The apply is blocking USB I/O, so it runs on IO; on success the marks are read back from the
// device, and the id is unmarked whatever the outcome.
private fun launchApply(
    coroutineScope: CoroutineScope,
    applyingIds: MutableState<Set<String>>,
    context: Context,
    applySuccessMessage: String,
    saveFailedMessage: String,
    configId: String,
    refreshLocalState: RefreshLocalStateAction,
    apply: suspend () -> Result<Unit>,
) {
    // This is the duplicate-tap guard for both apply kinds; the id is marked before the launch, as
    // with downloads.
    if (configId in applyingIds.value) return
    applyingIds.value += configId
    coroutineScope.launch {
        try {
            // The suspend apply runs inside the IO context; the Result is then read back on the
            // caller's dispatcher, where the toasts are shown.
            val result = withContext(Dispatchers.IO) { apply() }
            if (result.isSuccess) {
                showToast(context, applySuccessMessage)
                // The refresh runs only after success and still inside the try, so the id stays
                // marked as applying until the marks have been read back. A failed apply leaves
                // the downloaded and active marks as they were.
                refreshLocalState()
            } else {
                // The toast shows the failure's message, or saveFailedMessage when the exception
                // is missing or has no message.
                showToast(context, result.exceptionOrNull()?.message ?: saveFailedMessage)
            }
        } finally {
            // The id is cleared after success, failure, cancellation, or an exception thrown by
            // the refresh.
            applyingIds.value -= configId
        }
    }
}

// The active marks need the device; without one they are left as they are.
internal suspend fun refreshLocalState(
    context: Context,
    downloadedConfigIds: MutableState<Set<String>>,
    localConfigs: MutableState<List<LanroZaLocalPeqConfigItem>>,
    usbCommunication: UsbCommunication?,
    activeDownloadedConfigIds: MutableState<Set<String>>,
    activeLocalConfigIds: MutableState<Set<String>>,
) {
    // Each read gets its own IO hop, and its result is written before the next read starts. The
    // order is downloaded ids, then the local list, then the active marks; if one call throws, the
    // earlier writes stay and the later reads never run.
    val downloaded = withContext(Dispatchers.IO) { LanroZaPeqApi.getDownloadedConfigIds(context) }
    downloadedConfigIds.value = downloaded
    localConfigs.value = withContext(Dispatchers.IO) { LanroZaPeqApi.listLocalConfigs(context) }
    // The downloaded ids and the local list have already been refreshed before this early return.
    if (usbCommunication == null) return
    // One findActiveConfigs call yields both sets, so the downloaded and local active marks come
    // from the same read of the device.
    val active = withContext(Dispatchers.IO) { LanroZaPeqApi.findActiveConfigs(context, usbCommunication) }
    activeDownloadedConfigIds.value = active.downloadedConfigIds
    activeLocalConfigIds.value = active.localConfigIds
}

// The device model that the catalogue matches is the connected device's product name.
internal suspend fun refreshVisibleTab(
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
    // With no device the queries still run; orEmpty turns the missing product name into an empty
    // model string.
    val deviceModel = usbCommunication?.productName.orEmpty()
    // Only the tab being shown is reloaded, and the other tabs keep their lists. Local reuses
    // refreshLocalState, so it has no loading flag and no error text.
    when (tab.value) {
        EQTab.Official -> loadConfigs(officialLoading, officialLoadError, officialConfigs, saveFailedMessage) {
            LanroZaPeqApi.queryOfficialConfigs(deviceModel)
        }
        EQTab.Cloud -> loadConfigs(cloudLoading, cloudLoadError, cloudConfigs, saveFailedMessage) {
            LanroZaPeqApi.queryMineConfigs(context, deviceModel)
        }
        EQTab.Local -> refreshLocalState(
            context, downloadedConfigIds, localConfigs, usbCommunication,
            activeDownloadedConfigIds, activeLocalConfigIds,
        )
    }
}

/**
 * This raises the loading flag, runs the query on IO and replaces the list only on success. On
 * failure the old list stays and the error text is set, so a failed reload after a good one shows
 * the previous configs beside the message.
 */
private suspend fun loadConfigs(
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    configs: MutableState<List<LanroZaPeqConfigItem>>,
    saveFailedMessage: String,
    query: suspend () -> List<LanroZaPeqConfigItem>,
) {
    loading.value = true
    try {
        configs.value = withContext(Dispatchers.IO) { query() }
        // The error is cleared only after a successful fetch, so an earlier error stays visible
        // while a reload is in progress.
        loadError.value = null
    } catch (error: CancellationException) {
        // Cancellation is rethrown before the generic catch; otherwise a cancelled reload would
        // show up as a load error, and the cancel would be swallowed.
        throw error
    } catch (error: Exception) {
        loadError.value = error.message ?: saveFailedMessage
    } finally {
        // The flag drops after success, failure and cancellation.
        loading.value = false
    }
}

/**
 * Toast needs a thread with a Looper; the handlers here call this only after withContext has
 * returned to the caller's dispatcher.
 */
internal fun showToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
