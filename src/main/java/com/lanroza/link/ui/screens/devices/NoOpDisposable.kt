/*
 * A disposal result with nothing to release, for effects that registered nothing.
 */
package com.lanroza.link.ui.screens.devices

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
