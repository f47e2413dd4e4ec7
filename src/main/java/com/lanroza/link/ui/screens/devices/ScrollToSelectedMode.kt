/*
 * Jumps the strip without animation so the selected mode's slot is centred. It skips the jump
 * while a scroll is running or when the offset is already within 1px.
 */
package com.lanroza.link.ui.screens.devices

import androidx.compose.foundation.ScrollState
import kotlin.math.abs
import kotlin.math.roundToInt

internal suspend fun scrollToSelectedMode(
    scrollState: ScrollState,
    modes: List<Pair<String, String>>,
    sidePaddingPx: Float,
    slotWidthPx: Float,
    viewportWidthPx: Float,
    selectedMode: String,
) {
    if (scrollState.isScrollInProgress) return
    // An unknown mode gives -1, which is coerced to 0, so the strip falls back to the first slot.
    val index = modes.indexOfFirst { it.first == selectedMode }.coerceAtLeast(0)
    // Offset that centres the selected slot in the viewport
    val targetScroll = (sidePaddingPx + index * slotWidthPx + slotWidthPx / 2f - viewportWidthPx / 2f)
        .roundToInt().coerceAtLeast(0)
    if (abs(scrollState.value - targetScroll) > 1) {
        scrollState.scrollTo(targetScroll)
    }
}
