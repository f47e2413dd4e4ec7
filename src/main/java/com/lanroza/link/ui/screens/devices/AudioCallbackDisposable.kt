/*
 * Pairs an audio playback callback registration with Compose disposal, so leaving the effect
 * unregisters that callback from the AudioManager.
 */
package com.lanroza.link.ui.screens.devices

import android.media.AudioManager
import androidx.compose.runtime.DisposableEffectResult

internal class AudioCallbackDisposable(
    private val audioManager: AudioManager,
    private val callback: SystemMediaPlaybackCallback,
) : DisposableEffectResult {
    override fun dispose() {
        audioManager.unregisterAudioPlaybackCallback(callback)
    }
}
