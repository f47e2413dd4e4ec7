/*
 * Turns the preset strip's scroll position into a stream of nearest preset indices and hands each
 * new index to the haptic collector.
 */
package com.lanroza.link.ui.screens.devices

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun collectScenePresetIndex(
    scrollState: ScrollState,
    viewportWidthPx: Float,
    sidePaddingPx: Float,
    slotWidthPx: Float,
    modes: List<Pair<String, String>>,
    selectionGate: ScenePresetSelectionGate,
    haptics: HapticFeedback,
) {
    // snapshotFlow reruns this on every scrollState.value change, and distinctUntilChanged drops
    // repeated indices, so the collector sees only changes; the call suspends until its coroutine
    // is cancelled.
    snapshotFlow {
        nearestIndex(
            viewportWidthPx = viewportWidthPx,
            startPaddingPx = sidePaddingPx,
            itemWidthPx = slotWidthPx,
            presets = modes,
            scrollValue = scrollState.value,
        )
    }.distinctUntilChanged().collect(ScenePresetHapticCollector(selectionGate, haptics))
}
