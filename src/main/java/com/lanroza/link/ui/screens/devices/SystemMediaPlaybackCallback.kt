/*
 * Keeps a Compose flag of whether the system is playing media, updated by AudioManager on each
 * playback configuration change.
 */
package com.lanroza.link.ui.screens.devices

import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import androidx.compose.runtime.MutableState

/**
 * 系统播放回调。存在媒体用途的播放时视为正在播放，否则回退到 isMusicActive。
 */
internal class SystemMediaPlaybackCallback(
    private val audioManager: AudioManager,
    private val mediaPlaying: MutableState<Boolean>,
) : AudioManager.AudioPlaybackCallback() {

    /**
     * AudioManager calls this with the current playback configurations, and the flag is assigned
     * on every call, whatever the previous value.
     */
    override fun onPlaybackConfigChanged(configs: MutableList<AudioPlaybackConfiguration>) {
        setMediaPlaying(
            mediaPlaying,
            if (configs.any { config -> isMediaPlaybackUsage(config.audioAttributes.usage) }) {
                true
            } else {
                audioManager.isMusicActive
            },
        )
    }
}

private fun setMediaPlaying(state: MutableState<Boolean>, playing: Boolean) { state.value = playing }
