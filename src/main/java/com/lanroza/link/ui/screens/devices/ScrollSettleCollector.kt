/*
 * Only when scrolling stops does this snap the strip so the slot nearest the current offset is
 * centred, then commit any selection the gate reports as pending. The previous flag is kept in
 * wasScrolling between emits, so flags must arrive in order from one flow.
 */
package com.lanroza.link.ui.screens.devices

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.abs
import kotlin.math.roundToInt

internal class ScrollSettleCollector(
    private var wasScrolling: Boolean = false,
    private val scrollState: ScrollState,
    private val selectionGate: ScenePresetSelectionGate,
    private val selectedModeLatest: State<String>,
    private val sidePaddingPx: Float,
    private val slotWidthPx: Float,
    private val viewportWidthPx: Float,
    private val modes: List<Pair<String, String>>,
    private val haptics: HapticFeedback,
    private val onModeChangeLatest: State<(String) -> Unit>,
) : FlowCollector<Boolean> {
    override suspend fun emit(isScrolling: Boolean) {
        // Only act on the transition from scrolling to settled
        if (!wasScrolling || isScrolling) {
            wasScrolling = isScrolling
            return
        }

        val nearestIndex = nearestIndex(
            viewportWidthPx,
            sidePaddingPx,
            slotWidthPx,
            modes,
            scrollState.value,
        )
        // The gate gets the current mode's index; a non-null result is the index into modes to
        // commit.
        val pendingIndex = selectionGate.onScrollSettled(
            sceneModeToEqIndex(selectedModeLatest.value),
        )
        // Example: sidePadding 16, slot 100, viewport 300, nearestIndex 2 gives 16 + 200 + 50 -
        // 150 = 116.
        val targetScroll = (
            sidePaddingPx + nearestIndex * slotWidthPx + slotWidthPx / 2f
                - viewportWidthPx / 2f
        ).roundToInt().coerceAtLeast(0)

        // A gap of 1px or less counts as centred. The haptic fires only when a pending selection
        // will also be committed.
        if (abs(scrollState.value - targetScroll) > 1) {
            if (pendingIndex != null) {
                settleHaptic(haptics)
            }
            scrollState.animateScrollTo(targetScroll)
        }

        if (pendingIndex != null) {
            // This runs after animateScrollTo returns, so the callback fires once the snap
            // animation has ended.
            onModeChangeLatest.value(modes[pendingIndex].first)
        }
        wasScrolling = isScrolling
    }
}
