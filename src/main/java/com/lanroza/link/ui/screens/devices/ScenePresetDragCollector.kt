/*
 * Forwards a scroll source's drag interactions to the selection gate, so the gate learns when a
 * user drag starts or is cancelled.
 */
package com.lanroza.link.ui.screens.devices

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import kotlinx.coroutines.flow.FlowCollector

internal class ScenePresetDragCollector(
    private val selectionGate: ScenePresetSelectionGate,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // DragInteraction.Stop and all other interactions fall through and are ignored.
        when (value) {
            is DragInteraction.Start -> selectionGate.onUserDragStarted()
            is DragInteraction.Cancel -> selectionGate.onUserDragCancelled()
            else -> Unit
        }
    }
}
