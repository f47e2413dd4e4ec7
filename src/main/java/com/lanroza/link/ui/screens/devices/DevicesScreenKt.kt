/*
 * Helpers for the devices screen that read and write shared Compose state holders, copy cached
 * device settings into UI state, and run device actions. A name edit is committed by trimming the
 * input, resolving the device cache key, updating the draft and saving it in a coroutine that
 * shows a toast on failure. USB commands first check the connection, then run on the IO
 * dispatcher, and their callbacks and toast run afterwards in the launching scope. Callers own the
 * state objects, so every write here is seen by anything reading them.
 */
package com.lanroza.link.ui.screens.devices

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanroza.link.auth.LanroZaUserApi
import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.ui.utils.CachedDeviceRuntimeSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun isLedOn(state: MutableState<Boolean>): Boolean = state.value

private fun setLedOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readAdcGainText(state: MutableState<String>): String = state.value

private fun readDacGainText(state: MutableState<String>): String = state.value

private fun readWorkingModeIndex(state: MutableIntState): Int = state.intValue

private fun readFilterTypeIndex(state: MutableIntState): Int = state.intValue

private fun readDeviceNameText(state: MutableState<String>): String = state.value

private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelectedTabIndex(state: MutableIntState): Int = state.intValue

private fun readPageIndex(state: MutableIntState): Int = state.intValue

private fun isDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSwitchOn(state: MutableState<Boolean>): Boolean = state.value

private fun setSwitchOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCacheKey(state: MutableState<String>): String = state.value

private fun readNameDraft(state: MutableState<String>): String = state.value

private fun readStatusText(state: MutableState<String>): String = state.value

private fun isNameEditing(state: MutableState<Boolean>): Boolean = state.value

private fun setNameEditing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readNameInput(state: MutableState<String>): String = state.value

private fun isConnected(state: MutableState<Boolean>): Boolean = state.value

internal fun setConnected(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readVolumeValue(state: MutableDoubleState): Double = state.doubleValue

private fun isMuted(state: MutableState<Boolean>): Boolean = state.value

internal fun setMuted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLabelText(state: MutableState<String>): String = state.value

private fun isRecording(state: MutableState<Boolean>): Boolean = state.value

private fun setRecording(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Prefers the key reported by the connected device and falls back to the remembered one.
private fun resolveCurrentDeviceCacheKey(
    communication: UsbCommunication,
    deviceCacheKeyState: MutableState<String>,
): String {
    // A null key from the device throws here; a blank one falls back to the key already held in
    // state.
    val currentCacheKey = communication.getCurrentDeviceCacheKey()!!
        .ifBlank { null }
        ?: readCacheKey(deviceCacheKeyState)
    // The state is written only when the resolved key differs from the stored one.
    if (currentCacheKey != readCacheKey(deviceCacheKeyState)) {
        setCacheKey(deviceCacheKeyState, currentCacheKey)
    }
    return currentCacheKey
}

/**
 * Null and any value other than 0 or 1 map to "low", so 2 or -1 both give "low".
 */
private fun presetDacGainToUiValue(presetDacGain: Int?): String {
    return when (presetDacGain) {
        0 -> "high"
        1 -> "middle"
        else -> "low"
    }
}

/**
 * Only non-null cached fields overwrite UI state; a missing field leaves the current UI value
 * untouched.
 */
private fun applyCachedRuntimeSettingsToUi(
    ledOnState: MutableState<Boolean>,
    dacGainText: MutableState<String>,
    adcGainText: MutableState<String>,
    cs43131WorkingMode: MutableIntState,
    cs43131FilterType: MutableIntState,
    cached: CachedDeviceRuntimeSettings,
) {
    cached.ledEnabled?.let { setLedOn(ledOnState, it) }
    cached.presetDacGain?.let {
        setDacGainText(dacGainText, presetDacGainToUiValue(it))
    }
    cached.adcGain?.let {
        // The threshold is inclusive: 0.5 gives "high" and 0.49 gives "low".
        setAdcGainText(adcGainText, if (it >= 0.5) "high" else "low")
    }
    cached.cs43131WorkingMode?.let {
        // Every mode other than 1 collapses to 0, so a cached 3 shows as 0.
        setWorkingMode(cs43131WorkingMode, if (it == 1) 1 else 0)
    }
    cached.cs43131FilterType?.let {
        setFilterType(cs43131FilterType, coerceCs43131FilterType(it))
    }
}

private fun commitEditedDeviceName(
    scope: CoroutineScope,
    context: android.content.Context,
    nameEditingState: MutableState<Boolean>,
    nameInputState: MutableState<String>,
    nameDraftState: MutableState<String>,
    deviceCacheKeyState: MutableState<String>,
    communication: UsbCommunication,
    saveFailedMessage: String,
) {
    // Does nothing when no edit is in progress, so a repeated commit is harmless.
    if (!isNameEditing(nameEditingState)) return

    val trimmed = readNameInput(nameInputState).trim()
    // Empty or whitespace-only input is dropped: editing still ends, but the draft and the saved
    // preference keep their old values.
    if (trimmed.isNotEmpty()) {
        // The key is resolved before launching, so the save uses the key current at commit time.
        val cacheKey = resolveCurrentDeviceCacheKey(
            communication = communication,
            deviceCacheKeyState = deviceCacheKeyState,
        )
        // The draft changes at once and is not rolled back if the save fails; only a toast reports
        // the failure.
        setNameDraft(nameDraftState, trimmed)
        scope.launch {
            // With no usable key, the save is skipped without any message.
            if (cacheKey.isBlank()) return@launch
            runCatching {
                LanroZaUserApi.updateDevicePreference(
                    context,
                    cacheKey,
                    trimmed,
                )
            }.onFailure { error ->
                Toast.makeText(
                    context,
                    error.message ?: saveFailedMessage,
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }
    // Editing ends whether or not anything was saved.
    setNameEditing(nameEditingState, false)
}

/**
 * Runs a device command off the main thread, then reports the outcome. Exactly one callback runs:
 * onSuccess when nothing was thrown, otherwise onFailure followed by a toast.
 */
private fun runUsbCommand(
    scope: CoroutineScope,
    context: android.content.Context,
    actionFailedMessage: String,
    communication: UsbCommunication,
    spvNotConnectedMessage: String,
    command: () -> Unit,
    onSuccess: (() -> Unit)? = null,
    onFailure: (() -> Unit)? = null,
) {
    scope.launch {
        // Runs the command off the main thread and yields the failure, if any.
        val error = withContext(Dispatchers.IO) {
            runCatching {
                // A disconnected device raises an IllegalStateException carrying
                // spvNotConnectedMessage, so it reaches the same toast path as a failing command.
                check(communication.isConnected()) { spvNotConnectedMessage }
                command()
            }.exceptionOrNull()
        }

        if (error != null) {
            // Runs back in the launching scope, not on the IO dispatcher, before the toast
            // appears.
            onFailure?.invoke()
            Toast.makeText(
                context,
                error.message ?: actionFailedMessage,
                Toast.LENGTH_SHORT,
            ).show()
        } else {
            onSuccess?.invoke()
        }
    }
}
