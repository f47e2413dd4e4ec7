/*
 * Builds the content for one cloud config card in a lazy list. It fetches the card at the given
 * index, creates or reuses three remembered click handlers for download, apply and more, and
 * passes them with the card to EQCloudConfigCardItem. The handlers get the screen's shared
 * MutableState holders, so their actions write into the same id sets and config lists that other
 * composables read. The three remember blocks occupy consecutive slots and must keep this order on
 * every composition.
 */
package com.lanroza.link.ui.screens.eq

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.network.LanroZaLocalPeqConfigItem
import com.lanroza.link.network.LanroZaPeqConfigItem
import kotlinx.coroutines.CoroutineScope

/**
 * The lazy list invokes this with the item scope and the index; the fields only feed the handlers
 * built below.
 */
internal class EQCloudConfigCardItemContent(
    private val items: List<EQCloudConfigCard>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val saveFailedMessage: String,
    private val usbCommunication: UsbCommunication,
    private val applySuccessMessage: String,
    private val bottomBarVisibility: MutableState<Boolean>,
    private val downloadingConfigIds: MutableState<Set<String>>,
    private val officialConfigs: MutableState<List<LanroZaPeqConfigItem>>,
    private val cloudConfigs: MutableState<List<LanroZaPeqConfigItem>>,
    private val downloadedConfigIds: MutableState<Set<String>>,
    private val applyingConfigIds: MutableState<Set<String>>,
    private val localConfigs: MutableState<List<LanroZaLocalPeqConfigItem>>,
    private val activeDownloadedConfigIds: MutableState<Set<String>>,
    private val activeLocalConfigIds: MutableState<Set<String>>,
    private val showSortMenu: MutableState<Boolean>,
    private val pendingLocalDelete: MutableState<EQConfigCard?>,
    private val pendingDelete: MutableState<EQCloudConfigCard?>
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int
    ) {
        // index must lie within items, or this throws IndexOutOfBoundsException.
        val card = items[index]
        // The handler is rebuilt only when the scope or context instance, the failure message
        // or the card changes; the MutableState holders are not part of this check.
        val onDownload = remember(coroutineScope, context, saveFailedMessage, card) {
            CloudConfigDownloadAction(
                card = card,
                coroutineScope = coroutineScope,
                downloadingConfigIds = downloadingConfigIds,
                officialConfigs = officialConfigs,
                cloudConfigs = cloudConfigs,
                context = context,
                downloadedConfigIds = downloadedConfigIds,
                saveFailedMessage = saveFailedMessage
            )
        }
        // The USB link and the success message are extra keys here, so replacing either yields
        // a fresh apply handler.
        val onApply = remember(coroutineScope, context, usbCommunication, applySuccessMessage, saveFailedMessage, card) {
            CloudConfigApplyAction(
                card = card,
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
                saveFailedMessage = saveFailedMessage
            )
        }
        // showSortMenu and both pending-delete holders are passed but not checked, so only the
        // bottom-bar holder or the card rebuilds this handler.
        val onMore = remember(bottomBarVisibility, card) {
            CloudConfigDeleteAction(
                bottomBarVisibility = bottomBarVisibility,
                card = card,
                showSortMenu = showSortMenu,
                pendingLocalDelete = pendingLocalDelete,
                pendingDelete = pendingDelete
            )
        }
        EQCloudConfigCardItem(card, onDownload, onApply, onMore)
    }
}
