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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.lanroza.link.communication.usb.UsbCommunication
import kotlinx.coroutines.CoroutineScope

/**
 * The lazy list invokes this with the item scope, the index, the composer and a changed-bit mask;
 * the fields only feed the handlers built below.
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
    private val officialConfigs: MutableState<List<EQConfig>>,
    private val cloudConfigs: MutableState<List<EQConfig>>,
    private val downloadedConfigIds: MutableState<Set<String>>,
    private val applyingConfigIds: MutableState<Set<String>>,
    private val localConfigs: MutableState<List<EQConfig>>,
    private val activeDownloadedConfigIds: MutableState<List<String>>,
    private val activeLocalConfigIds: MutableState<List<String>>,
    private val showSortMenu: MutableState<Boolean>,
    private val pendingLocalDelete: MutableState<EQConfig?>,
    private val pendingDelete: MutableState<EQCloudConfigInfo?>
) : Function4<LazyItemScope, Int, Composer?, Int, Unit> {
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
        composer: Composer?,
        changed: Int
    ) {
        // A null composer fails here with a NullPointerException before anything is drawn.
        sourceInformation(composer!!, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Collect which of the scope/index parameters changed since the last composition
        var dirty = changed
        // If the caller left bits 0x6 unset, it gave no answer for the scope, so the composer is
        // asked: 0x4 means changed and 0x2 means same.
        if (changed and 0x6 == 0) {
            dirty = dirty or if (composer.changed(lazyItemScope)) 0x4 else 0x2
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // This skips only when the masked value is 0x92, which needs the caller's 0x80 bit, both
        // same markers 0x2 and 0x10, and bit 0x1 clear. With changed = 0 and nothing new, dirty is
        // 0x12 and the body still runs.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // index must lie within items, or this throws IndexOutOfBoundsException.
            val card = items[index]
            composer.startReplaceGroup(1046008717)
            sourceInformation(composer, "CN(card)*910@36330L27,911@36409L24,912@36486L385,908@36201L708:EQScreen.kt#skmnme")
            sourceInformationMarkerStart(composer, 1557766317, "CC(remember):EQScreen.kt#9igjgp")
            // The handler is rebuilt only when the scope or context instance, the failure message
            // or the card changes; the MutableState holders are not part of this check.
            val downloadInvalid = (composer.changedInstance(coroutineScope) or composer.changedInstance(context) or composer.changed(saveFailedMessage)) or composer.changed(card)
            var downloadRemembered = composer.rememberedValue()
            // Empty marks a slot never written, so the first composition always builds the
            // handler.
            if (downloadInvalid || downloadRemembered === Composer.Companion.Empty) {
                val downloadValue = EQCloudCardDownload(
                    card = card,
                    coroutineScope = coroutineScope,
                    downloadingConfigIds = downloadingConfigIds,
                    officialConfigs = officialConfigs,
                    cloudConfigs = cloudConfigs,
                    context = context,
                    downloadedConfigIds = downloadedConfigIds,
                    saveFailedMessage = saveFailedMessage
                )
                composer.updateRememberedValue(downloadValue)
                downloadRemembered = downloadValue
            }
            // rememberedValue returns the slot contents untyped, hence the cast to a no-argument
            // callback.
            val onDownload = downloadRemembered as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, 1557768842, "CC(remember):EQScreen.kt#9igjgp")
            // The USB link and the success message are extra keys here, so replacing either yields
            // a fresh apply handler.
            val applyInvalid = (((composer.changedInstance(coroutineScope) or composer.changedInstance(context) or composer.changedInstance(usbCommunication)) or composer.changed(applySuccessMessage)) or composer.changed(saveFailedMessage)) or composer.changed(card)
            var applyRemembered = composer.rememberedValue()
            if (applyInvalid || applyRemembered === Composer.Companion.Empty) {
                val applyValue = EQCloudCardApply(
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
                composer.updateRememberedValue(applyValue)
                applyRemembered = applyValue
            }
            val onApply = applyRemembered as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, 1557771667, "CC(remember):EQScreen.kt#9igjgp")
            // showSortMenu and both pending-delete holders are passed but not checked, so only the
            // bottom-bar holder or the card rebuilds this handler.
            val moreInvalid = composer.changed(bottomBarVisibility) or composer.changed(card)
            var moreRemembered = composer.rememberedValue()
            if (moreInvalid || moreRemembered === Composer.Companion.Empty) {
                val moreValue = EQCloudCardMore(
                    bottomBarVisibility = bottomBarVisibility,
                    card = card,
                    showSortMenu = showSortMenu,
                    pendingLocalDelete = pendingLocalDelete,
                    pendingDelete = pendingDelete
                )
                composer.updateRememberedValue(moreValue)
                moreRemembered = moreValue
            }
            val onMore = moreRemembered as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            // The 0 flags tell EQCloudConfigCardItem nothing about its arguments, so it compares
            // them itself.
            EQCloudConfigCardItem(card, onDownload, onApply, onMore, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping leaves the card and handlers from the previous composition in place.
            composer.skipToGroupEnd()
        }
    }
}
