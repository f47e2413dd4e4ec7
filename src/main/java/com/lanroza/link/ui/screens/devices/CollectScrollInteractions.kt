/*
 * Suspends while forwarding each interaction from the scroll state's interaction source to a
 * ScenePresetDragCollector built on the given selection gate.
 */
package com.lanroza.link.ui.screens.devices

import androidx.compose.foundation.ScrollState

internal suspend fun collectScrollInteractions(
    scrollState: ScrollState,
    selectionGate: ScenePresetSelectionGate,
) {
    scrollState.interactionSource.interactions.collect(
        ScenePresetDragCollector(selectionGate),
    )
}
