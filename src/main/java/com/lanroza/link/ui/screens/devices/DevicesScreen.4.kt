/*
 * Loads a device's runtime state over USB into Compose state holders, applies scene-mode switches,
 * tracks system media playback and starts pull-to-refresh. A refresh writes the device snapshot
 * first, then lets stored per-device preferences override the name and EQ, and finally reapplies
 * cached settings to the device and the UI. Scene switches update the UI before the hardware check
 * runs and roll back if the device reports an error.
 */
package com.lanroza.link.ui.screens.devices

import android.content.Context
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanroza.link.auth.LanroZaUserApi
import com.lanroza.link.communication.usb.UsbCommunication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private suspend fun refreshDeviceRuntimeState(
    deviceName: String,
    communication: UsbCommunication,
    cacheKeyState: MutableState<String>,
    bannerUrlState: MutableState<String>,
    productNameState: MutableState<String>,
    ledEnabledState: MutableState<Boolean>,
    dacGainState: MutableState<String>,
    adcGainState: MutableState<String>,
    cs43131WorkingModeState: MutableIntState,
    cs43131FilterTypeState: MutableIntState,
    sceneModeState: MutableState<String>,
    context: Context
) {
    // With no snapshot, every state keeps its previous value.
    val snapshot = loadDeviceRuntimeSnapshot(communication) ?: return

    cacheKeyState.setCacheKey(snapshot.cacheKey)
    bannerUrlState.setBannerUrl(snapshot.bannerImageUrl ?: "")
    // Falls back to the caller's device name when the snapshot has no product name.
    productNameState.setProductName(snapshot.productName ?: deviceName)
    snapshot.ledEnabled?.let { ledEnabledState.setLedEnabled(it) }
    snapshot.presetDacGain?.let { dacGainState.setDacGain(presetDacGainToUiValue(it)) }
    // Gain is split at 0.5: 0.5 gives "high" and 0.49 gives "low".
    snapshot.adcGain?.let { gain -> adcGainState.setAdcGain(if (gain >= 0.5) "high" else "low") }
    snapshot.cs43131WorkingMode?.let { workingMode ->
        cs43131WorkingModeState.setCs43131WorkingMode(if (workingMode == 1) 1 else 0)
    }
    snapshot.cs43131FilterType?.let { filterType ->
        cs43131FilterTypeState.setCs43131FilterType(filterType.coerceCs43131FilterType())
    }
    snapshot.sceneMode?.let { sceneModeState.setSceneMode(it) }

    val cacheKey = snapshot.cacheKey
    if (!cacheKey.isNullOrBlank()) {
        // A failing preference lookup is swallowed, so the device-reported values stay.
        runCatching { LanroZaUserApi.getDevicePreference(context, cacheKey) }
            .getOrNull()
            ?.let { pref ->
                pref.customName?.takeIf { it.isNotBlank() }?.let { productNameState.setProductName(it) }
                // The stored EQ selection only applies when the device itself reported no scene mode.
                if (snapshot.sceneMode == null) {
                    // The current scene mode is passed along with the stored index when converting
                    // it to a mode.
                    pref.selectedEq?.let { sceneModeState.setSceneMode(eqIndexToSceneMode(it, sceneModeState.getSceneMode())) }
                }
            }
    }

    // A null result ends the refresh, so the UI keeps the snapshot values set above.
    val cachedSettings =
        reapplyCachedRuntimeSettingsIfNeeded(
            context = context,
            communication = communication,
            snapshot = snapshot
        ) ?: return
    applyCachedRuntimeSettingsToUi(
        ledEnabledState = ledEnabledState,
        dacGainState = dacGainState,
        adcGainState = adcGainState,
        cs43131WorkingModeState = cs43131WorkingModeState,
        cs43131FilterTypeState = cs43131FilterTypeState,
        settings = cachedSettings
    )
}

private fun applySceneMode(
    scope: CoroutineScope,
    sceneModeState: MutableState<String>,
    communication: UsbCommunication,
    cacheKeyState: MutableState<String>,
    context: Context,
    sceneSwitchFailedMessage: String,
    spvNotConnectedMessage: String,
    saveFailedMessage: String,
    mode: String
) {
    // Captured before the UI changes so a hardware error can restore it.
    val previousMode = sceneModeState.getSceneMode()
    sceneModeState.setSceneMode(mode)
    // "custom" only changes the UI; it skips the hardware check and the save.
    if (mode == "custom") return

    val eqIndex = sceneModeToEqIndex(mode)
    // Resolved before launching, so the coroutine uses the key current at the time of the switch.
    val cacheKey = resolveCurrentDeviceCacheKey(communication, cacheKeyState)
    scope.launch {
        val hardwareErr =
            withContext(Dispatchers.IO) {
                // Runs on the IO dispatcher, then returns to the scope's dispatcher for the state
                // change and Toast.
                checkHardwareError(communication, spvNotConnectedMessage, mode)
            }
        if (hardwareErr != null) {
            // Roll the UI back when the device rejected the switch.
            sceneModeState.setSceneMode(previousMode)
            Toast.makeText(context, hardwareErr.message ?: sceneSwitchFailedMessage, Toast.LENGTH_SHORT).show()
            return@launch
        }
        // Without a key the switch stays applied but is not saved.
        if (cacheKey.isNullOrBlank()) return@launch
        // A failed save only shows a message and does not roll the mode back.
        runCatching { LanroZaUserApi.updateDevicePreference(context, cacheKey, selectedEq = eqIndex) }
            .onFailure {
                Toast.makeText(context, it.message ?: saveFailedMessage, Toast.LENGTH_SHORT).show()
            }
    }
}

private fun DisposableEffectScope.mediaPlaybackEffect(
    audioManager: AudioManager,
    enabled: Boolean,
    isMediaPlayingState: MutableState<Boolean>
): DisposableEffectResult {
    // Seeds the state right away, even when tracking is disabled.
    isMediaPlayingState.setMediaPlaybackActive(querySystemMediaPlaybackState(audioManager))
    if (!enabled) return onDispose { }

    val callback =
        object : AudioManager.AudioPlaybackCallback() {
            override fun onPlaybackConfigChanged(configs: MutableList<AudioPlaybackConfiguration>?) {
                // Re-queries the overall playback state instead of reading the configs passed in.
                isMediaPlayingState.setMediaPlaybackActive(querySystemMediaPlaybackState(audioManager))
            }
        }
    audioManager.registerAudioPlaybackCallback(
        callback,
        Handler(Looper.getMainLooper())
    )
    // Unregisters the same callback instance when the effect leaves composition.
    return onDispose { audioManager.unregisterAudioPlaybackCallback(callback) }
}

private fun pullRefreshAction(
    scope: CoroutineScope,
    refreshingState: MutableState<Boolean>,
    pullTargetState: MutableState<String>,
    communication: UsbCommunication
) {
    // Pulls made while a refresh is running are ignored, so refreshes never overlap.
    if (!refreshingState.isRefreshing()) {
        scope.launch { communication.refreshRuntimeOnPull(pullTargetState, refreshingState) }
    }
}
