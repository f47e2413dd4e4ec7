/*
 * Watches the scroll-in-progress flag and hands each change to a single ScrollSettleCollector,
 * which acts when a scroll ends. It suspends for as long as it collects. Mode and callback arrive
 * as State so the collector reads their latest values rather than those captured at launch.
 */
package com.lanroza.link.ui.screens.devices

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun observeScrollSettle(
    scrollState: ScrollState,
    selectionGate: ScenePresetSelectionGate,
    selectedModeLatest: State<String>,
    sidePaddingPx: Float,
    slotWidthPx: Float,
    viewportWidthPx: Float,
    modes: List<Pair<String, String>>,
    haptics: HapticFeedback,
    onModeChangeLatest: State<(String) -> Unit>,
) {
    // distinctUntilChanged drops repeated flags, so the collector only sees real flips between
    // scrolling and idle.
    snapshotFlow { scrollState.isScrollInProgress }
        .distinctUntilChanged()
        .collect(ScrollSettleCollector(
            scrollState = scrollState,
            selectionGate = selectionGate,
            selectedModeLatest = selectedModeLatest,
            sidePaddingPx = sidePaddingPx,
            slotWidthPx = slotWidthPx,
            viewportWidthPx = viewportWidthPx,
            modes = modes,
            haptics = haptics,
            onModeChangeLatest = onModeChangeLatest,
        ))
}
