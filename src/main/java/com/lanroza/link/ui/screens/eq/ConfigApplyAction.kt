/*
 * Chooses how to apply a config card by the tab it was built for: the official tab goes through
 * handleApply, and any other tab through handleApplyLocal. isOfficialTab is fixed at construction,
 * so a card shown on a different tab needs a new action. Both paths receive the same downloaded,
 * local and active state holders and messages, keyed by the card's id.
 */
package com.lanroza.link.ui.screens.eq

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.network.LanroZaLocalPeqConfigItem
import kotlinx.coroutines.CoroutineScope

/**
 * 配置应用事件封装，负责区分官方云端配置与本地配置。
 */
internal class ConfigApplyAction(
    private val isOfficialTab: Boolean,
    private val card: EQConfigCard,
    private val coroutineScope: CoroutineScope,
    private val applyingConfigIds: MutableState<Set<String>>,
    private val downloadingConfigIds: MutableState<Set<String>>,
    private val context: Context,
    private val usbCommunication: UsbCommunication?,
    private val applySuccessMessage: String,
    private val downloadedConfigIds: MutableState<Set<String>>,
    private val localConfigs: MutableState<List<LanroZaLocalPeqConfigItem>>,
    private val activeDownloadedConfigIds: MutableState<Set<String>>,
    private val activeLocalConfigIds: MutableState<Set<String>>,
    private val saveFailedMessage: String,
    private val applyingLocalConfigIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // For example, a card built with isOfficialTab false skips handleApply and takes the local
        // path.
        if (isOfficialTab) {
            // The official path receives applyingConfigIds and downloadingConfigIds, and
            // applyingLocalConfigIds is not used here.
            handleApply(
                coroutineScope = coroutineScope,
                applyingConfigIds = applyingConfigIds,
                downloadingConfigIds = downloadingConfigIds,
                context = context,
                usbCommunication = usbCommunication,
                applySuccessMessage = applySuccessMessage,
                downloadedConfigIds = downloadedConfigIds,
                localConfigs = localConfigs,
                activeDownloadedConfigIds = activeDownloadedConfigIds,
                activeLocalConfigIds = activeLocalConfigIds,
                saveFailedMessage = saveFailedMessage,
                configId = card.id,
            )
        } else {
            // The local path takes applyingLocalConfigIds instead and gets no downloading set.
            handleApplyLocal(
                coroutineScope = coroutineScope,
                applyingLocalConfigIds = applyingLocalConfigIds,
                context = context,
                usbCommunication = usbCommunication,
                applySuccessMessage = applySuccessMessage,
                downloadedConfigIds = downloadedConfigIds,
                localConfigs = localConfigs,
                activeDownloadedConfigIds = activeDownloadedConfigIds,
                activeLocalConfigIds = activeLocalConfigIds,
                saveFailedMessage = saveFailedMessage,
                configId = card.id,
            )
        }
    }
}
