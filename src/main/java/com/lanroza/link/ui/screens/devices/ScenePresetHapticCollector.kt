/*
 * Receives each distinct preset index and fires a haptic tick only when the selection gate's
 * onIndexChanged accepts the change by returning true.
 */
package com.lanroza.link.ui.screens.devices

import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.flow.FlowCollector

internal class ScenePresetHapticCollector(
    private val selectionGate: ScenePresetSelectionGate,
    private val haptics: HapticFeedback,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (selectionGate.onIndexChanged(value)) {
            tickHaptic(haptics)
        }
    }
}
