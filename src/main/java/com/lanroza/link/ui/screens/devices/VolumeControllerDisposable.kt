/*
 * Ties a SystemVolumeController binding to a Compose effect: disposing the effect unbinds the
 * controller from the same lifecycle owner it was given.
 */
package com.lanroza.link.ui.screens.devices

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleOwner
import com.lanroza.link.ui.utils.SystemVolumeController

internal class VolumeControllerDisposable(
    private val volumeController: SystemVolumeController,
    private val lifecycleOwner: LifecycleOwner,
) : DisposableEffectResult {
    override fun dispose() {
        volumeController.unbind(lifecycleOwner)
    }
}
