/*
 * Builds the content for one EQConfigCard in a lazy list. It takes the card at the given index,
 * creates or reuses remembered download and apply handlers, and on non-official tabs a third more
 * handler, then hands everything to EQConfigCardItem. The handlers share the screen's MutableState
 * holders, and applyingLocalConfigIds is passed on only to the apply handler. isOfficialTab picks
 * the branch, and each branch sits in its own replace group so their remembered slots never mix.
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
 * isOfficialTab decides whether a more handler exists and is also handed to the apply handler; the
 * remaining fields only feed the handlers.
 */
internal class EQConfigCardItemContent(
    private val items: List<EQConfigCard>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val saveFailedMessage: String,
    private val isOfficialTab: Boolean,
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
    private val applyingLocalConfigIds: MutableState<Set<String>>,
    private val showSortMenu: MutableState<Boolean>,
    private val pendingDelete: MutableState<EQCloudConfigCard?>,
    private val pendingLocalDelete: MutableState<EQConfigCard?>
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int
    ) {
        // An index outside items throws IndexOutOfBoundsException.
        val card = items[index]
        // The download handler is rebuilt when the scope or context instance, the failure
        // message or the card differs; the MutableState holders are not compared.
        val onDownload = remember(coroutineScope, context, saveFailedMessage, card) {
            LocalConfigDownloadAction(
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
        // isOfficialTab joins the keys, so toggling the tab rebuilds the apply handler even
        // for the same card.
        val onApply = remember(isOfficialTab, coroutineScope, context, usbCommunication, applySuccessMessage, saveFailedMessage, card) {
            ConfigApplyAction(
                isOfficialTab = isOfficialTab,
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
                saveFailedMessage = saveFailedMessage,
                applyingLocalConfigIds = applyingLocalConfigIds
            )
        }
        // Official configs have no "more" menu
        val onMore: (() -> Unit)? = if (isOfficialTab) {
            null
        } else {
            // Only the bottom-bar holder and the card are checked; showSortMenu and the two
            // pending-delete holders are taken from when the handler was built.
            remember(bottomBarVisibility, card) {
                LocalConfigDeleteAction(
                    bottomBarVisibility = bottomBarVisibility,
                    card = card,
                    showSortMenu = showSortMenu,
                    pendingDelete = pendingDelete,
                    pendingLocalDelete = pendingLocalDelete
                )
            }
        }
        // onMore is null on official tabs.
        EQConfigCardItem(card, onDownload, onApply, onMore)
    }
}
