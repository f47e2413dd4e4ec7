/*
 * Helpers for a devices screen: a selection handler that vibrates and reports a value only when it
 * is not already selected, one-line readers and writers for Compose state holders, a clamp that
 * limits a filter type to 1..5, and a check on audio usage codes. Callers pass state objects in,
 * so every write goes straight to the shared holder and recomposes whatever reads it.
 */
package com.lanroza.link.ui.screens.devices

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

// Selects a 3D gain value with a long-press haptic, unless it is already selected.
private fun threeDGainClick(isSelected: Boolean, feedback: HapticFeedback, onSelect: (Int) -> Unit, value: Int) {
    // Re-tapping the current value gives neither vibration nor callback, and the haptic always
    // fires before onSelect runs.
    if (!isSelected) {
        feedback.performHapticFeedback(HapticFeedbackType.LongPress)
        onSelect(value)
    }
}



/**
 * Each accessor reads or assigns exactly one holder; the Int and Double setters write intValue or
 * doubleValue, so no boxed value is stored.
 */
private fun devicesScreenReadInt0(state: State<Int>): Int = state.value
private fun devicesScreenReadInt4(state: State<Int>): Int = state.value
private fun devicesScreenSetText11(state: MutableState<String>, value: String) { state.value = value }
private fun devicesScreenSetText14(state: MutableState<String>, value: String) { state.value = value }
private fun devicesScreenSetInt17(state: MutableIntState, value: Int) { state.intValue = value }
private fun devicesScreenSetInt20(state: MutableIntState, value: Int) { state.intValue = value }
private fun devicesScreenSetText23(state: MutableState<String>, value: String) { state.value = value }
private fun devicesScreenSetInt29(state: MutableIntState, value: Int) { state.intValue = value }
private fun devicesScreenSetInt32(state: MutableIntState, value: Int) { state.intValue = value }
/**
 * Unlike its private neighbours this reader is internal, so other files in the module can call it.
 */
internal fun devicesScreenReadBoolean39(state: State<Boolean>): Boolean = state.value
private fun devicesScreenSetText42(state: MutableState<String>, value: String) { state.value = value }
private fun devicesScreenSetText45(state: MutableState<String>, value: String) { state.value = value }
private fun devicesScreenSetText48(state: MutableState<String>, value: String) { state.value = value }
private fun devicesScreenSetText54(state: MutableState<String>, value: String) { state.value = value }
private fun devicesScreenSetDouble60(state: MutableDoubleState, value: Double) { state.doubleValue = value }
private fun devicesScreenSetText66(state: MutableState<String>, value: String) { state.value = value }
/**
 * Takes Int?, so passing null clears the slider state rather than setting a number.
 */
private fun customVolumeSliderSetInt2(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun customVolumeSliderSetInt5(state: MutableIntState, value: Int) { state.intValue = value }
private fun customVolumeSliderSetInt8(state: MutableIntState, value: Int) { state.intValue = value }
private fun scenePresetGearSelectorReadInt0(state: State<Int>): Int = state.value

// Filter types 1..5 are valid; anything else falls back to 1.
private fun coerceCs43131FilterType(filterType: Int): Int = when (filterType) {
    // For example, 3 stays 3, while 0, 6 or -1 all become 1.
    1, 2, 3, 4, 5 -> filterType
    else -> 1
}



// Audio usages 1 (media) and 14 (game) count as media playback.
internal fun isMediaPlaybackUsage(usage: Int): Boolean =
    usage == 1 || usage == 14
