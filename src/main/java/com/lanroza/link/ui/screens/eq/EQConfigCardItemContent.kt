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
    private val officialConfigs: MutableState<List<EQConfig>>,
    private val cloudConfigs: MutableState<List<EQConfig>>,
    private val downloadedConfigIds: MutableState<Set<String>>,
    private val applyingConfigIds: MutableState<Set<String>>,
    private val localConfigs: MutableState<List<EQConfig>>,
    private val activeDownloadedConfigIds: MutableState<List<String>>,
    private val activeLocalConfigIds: MutableState<List<String>>,
    private val applyingLocalConfigIds: MutableState<Set<String>>,
    private val showSortMenu: MutableState<Boolean>,
    private val pendingDelete: MutableState<PendingDelete?>,
    private val pendingLocalDelete: MutableState<EQConfig?>
) : Function4<LazyItemScope, Int, Composer?, Int, Unit> {
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
        composer: Composer?,
        changed: Int
    ) {
        // composer!! throws on null, so the caller must always supply a composer.
        sourceInformation(composer!!, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Collect which of the scope/index parameters changed since the last composition
        var dirty = changed
        // For scope bits 0x6, when the caller left both clear, 0x4 is set if the scope object
        // differs from last time, else 0x2.
        if (changed and 0x6 == 0) {
            dirty = dirty or if (composer.changed(lazyItemScope)) 0x4 else 0x2
        }
        // Index bits 0x30 follow the same rule, with 0x20 for changed and 0x10 for same.
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // The body runs whenever the scope or index changed or the caller did not set 0x80. For
        // example, changed = 0x80 with neither changed gives 0x92, so the item may be skipped.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // An index outside items throws IndexOutOfBoundsException.
            val card = items[index]
            composer.startReplaceGroup(1393472820)
            sourceInformation(composer, "CN(card)*973@39838L27,974@39917L350,971@39714L1273:EQScreen.kt#skmnme")
            sourceInformationMarkerStart(composer, -1063425199, "CC(remember):EQScreen.kt#9igjgp")
            // The download handler is rebuilt when the scope or context instance, the failure
            // message or the card differs; the MutableState holders are not compared.
            val downloadInvalid = (composer.changedInstance(coroutineScope) or composer.changedInstance(context) or composer.changed(saveFailedMessage)) or composer.changed(card)
            var downloadRemembered = composer.rememberedValue()
            if (downloadInvalid || downloadRemembered === Composer.Companion.Empty) {
                val downloadValue = EQConfigCardDownload(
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
            val onDownload = downloadRemembered as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -1063422348, "CC(remember):EQScreen.kt#9igjgp")
            // isOfficialTab joins the keys, so toggling the tab rebuilds the apply handler even
            // for the same card.
            val applyInvalid = ((((composer.changed(isOfficialTab) or composer.changedInstance(coroutineScope) or composer.changedInstance(context) or composer.changedInstance(usbCommunication)) or composer.changed(applySuccessMessage)) or composer.changed(saveFailedMessage)) or composer.changed(card))
            var applyRemembered = composer.rememberedValue()
            if (applyInvalid || applyRemembered === Composer.Companion.Empty) {
                val applyValue = EQConfigCardApply(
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
                composer.updateRememberedValue(applyValue)
                applyRemembered = applyValue
            }
            val onApply = applyRemembered as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            // Official configs have no "more" menu
            val onMore: (() -> Unit)?
            if (isOfficialTab) {
                // Official cards get an empty group under its own key, so switching tabs drops the
                // other branch's cached handler instead of reusing it.
                composer.startReplaceGroup(1394103080)
                composer.endReplaceGroup()
                onMore = null
            } else {
                composer.startReplaceGroup(1394219299)
                sourceInformation(composer, "985@40542L361")
                sourceInformationMarkerStart(composer, -1063402337, "CC(remember):EQScreen.kt#9igjgp")
                // Only the bottom-bar holder and the card are checked; showSortMenu and the two
                // pending-delete holders are taken from when the handler was built.
                val moreInvalid = composer.changed(bottomBarVisibility) or composer.changed(card)
                var moreRemembered = composer.rememberedValue()
                if (moreInvalid || moreRemembered === Composer.Companion.Empty) {
                    val moreValue = EQConfigCardMore(
                        bottomBarVisibility = bottomBarVisibility,
                        card = card,
                        showSortMenu = showSortMenu,
                        pendingDelete = pendingDelete,
                        pendingLocalDelete = pendingLocalDelete
                    )
                    composer.updateRememberedValue(moreValue)
                    moreRemembered = moreValue
                }
                // rememberedValue is untyped, so the stored handler is cast back to a no-argument
                // callback.
                onMore = moreRemembered as Function0<Unit>
                sourceInformationMarkerEnd(composer)
                composer.endReplaceGroup()
            }
            // onMore is null on official tabs, and the first 0 passes no change information, so
            // EQConfigCardItem compares its arguments itself.
            EQConfigCardItem(card, onDownload, onApply, onMore, composer, 0, 0)
            // This must pair with the replace group opened after the card lookup on every path.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipped, the card and handlers from the previous composition stay in place.
            composer.skipToGroupEnd()
        }
    }
}
