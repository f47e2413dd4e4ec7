/*
 * Wraps applying a cloud config card as a no-argument callback. Invoking it forwards the captured
 * state holders, the optional USB connection and both message strings to handleApply, along with
 * the card's id. The applying and downloading id sets go over together with the downloaded, local
 * and active state, so handleApply gets all of them in one call.
 */
package com.lanroza.link.ui.screens.eq

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.network.LanroZaLocalPeqConfigItem
import kotlinx.coroutines.CoroutineScope

/**
 * 云端配置应用事件封装。
 */
internal class CloudConfigApplyAction(
    private val card: EQCloudConfigCard,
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
) : () -> Unit {
    override fun invoke() {
        // A null usbCommunication is passed through unchanged, because this class does not check
        // for a connection before calling.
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
    }
}
