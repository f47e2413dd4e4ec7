/*
 * Screen callbacks that turn user actions on device controls into cached settings, Compose state
 * updates and toasts. Mode, filter, LED, ADC gain and preset gain changes are stored under a cache
 * key that is resolved again from the USB link and the runtime key state on every call. Several
 * controls are split into two callbacks: one writes the cache and one sets the displayed state, so
 * a caller that wants both must invoke both. Volume is also split: dragging updates the shared
 * volume state, and releasing sends that state to the device.
 */
package com.lanroza.link.ui.screens.devices

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.utils.SystemVolumeController
import com.lanroza.link.ui.utils.cacheDeviceRuntimeAdcGain
import com.lanroza.link.ui.utils.cacheDeviceRuntimeCs43131FilterType
import com.lanroza.link.ui.utils.cacheDeviceRuntimeCs43131WorkingMode
import com.lanroza.link.ui.utils.cacheDeviceRuntimeLedEnabled
import com.lanroza.link.ui.utils.cacheDeviceRuntimePresetDacGain

// This file shows one part of the device screen's top-level helpers. It holds the
// callbacks that write cached device settings and update the screen's state when
// the user changes volume, gain, mode, filter or LED options.
//
// Members used here but declared in other parts of the file:
//   private fun setDacVolumeState(state: MutableDoubleState, d: Double)
//   private fun getDacVolumeState(state: MutableDoubleState): Double
//   private fun resolveCurrentDeviceCacheKey(communication: UsbCommunication, state: MutableState<String>): String
//   private fun setAdcGainLabel(state: MutableState<String>, s: String)
//   private fun setPresetGainLabel(state: MutableState<String>, s: String)
//   private fun setWorkingModeState(state: MutableIntState, i: Int)
//   private fun setFilterTypeState(state: MutableIntState, i: Int)
//   private fun setSelectedIndexA(state: MutableIntState, i: Int)
//   private fun setSelectedIndexB(state: MutableIntState, i: Int)
//   private fun setLedFlag(state: MutableState<Boolean>, z: Boolean)
//   private fun setWorkingFlag(state: MutableState<Boolean>, z: Boolean)
//   private fun setFilterFlag(state: MutableState<Boolean>, z: Boolean)
internal fun onDacVolumeDragged(
    volumeController: SystemVolumeController,
    dacVolumeState: MutableDoubleState,
    sdVolume: Int
) {
    // Dragging stores the integer position as a Double in the shared state, which is the value
    // onDacVolumeReleased later reads back.
    setDacVolumeState(dacVolumeState, sdVolume.toDouble())
    // The system volume controller is told about the drag separately from the DAC state.
    volumeController.onUserDrag(sdVolume)
}

internal fun onDacVolumeReleased(
    communication: UsbCommunication,
    dacVolumeState: MutableDoubleState,
) {
    // The device is only written here, on release, so a drag sends nothing over USB; whatever
    // value the last drag stored is what gets sent.
    communication.setSpvDacVol(getDacVolumeState(dacVolumeState))
}


internal fun onWorkingModeSelected(
    context: Context,
    index: Int,
    first: String,
    second: String,
    communication: UsbCommunication,
    sdRuntimeKeyState: MutableState<String>,
    workingModeState: MutableIntState
) {
    // The setting is cached before the on-screen state changes, under a key derived from the
    // current connection.
    cacheDeviceRuntimeCs43131WorkingMode(
        context,
        resolveCurrentDeviceCacheKey(communication, sdRuntimeKeyState),
        index
    )
    setWorkingModeState(workingModeState, index)
    // Only index 1 picks first; any other index, such as 0, 2 or -1, shows second.
    val modeLabel = if (index == 1) first else second
    Toast.makeText(
        context,
        context.getString(StringResources.DEVICE_SWITCHED_TO, modeLabel),
        Toast.LENGTH_SHORT
    ).show()
}

internal fun onFilterTypeSelected(
    context: Context,
    index: Int,
    communication: UsbCommunication,
    sdRuntimeKeyState: MutableState<String>,
    filterTypeState: MutableIntState
) {
    cacheDeviceRuntimeCs43131FilterType(
        context,
        resolveCurrentDeviceCacheKey(communication, sdRuntimeKeyState),
        index
    )
    setFilterTypeState(filterTypeState, index)
    // Indices 2 to 5 map to their own labels, while 0, 1 and any out-of-range value such as 6 fall
    // back to the fast low-latency label.
    val filterLabelRes = when (index) {
        2 -> StringResources.DEVICE_DETAIL_FILTER_FAST_PC
        3 -> StringResources.DEVICE_DETAIL_FILTER_SLOW_LL
        4 -> StringResources.DEVICE_DETAIL_FILTER_SLOW_PC
        5 -> StringResources.DEVICE_DETAIL_FILTER_NON_OS
        else -> StringResources.DEVICE_DETAIL_FILTER_FAST_LL
    }
    // The filter label resource is resolved to text first and then inserted into the shared
    // switched-to message.
    Toast.makeText(
        context,
        context.getString(StringResources.DEVICE_SWITCHED_TO, context.getString(filterLabelRes)),
        Toast.LENGTH_SHORT
    ).show()
}

internal fun onLedEnabledChanged(
    context: Context,
    enabled: Boolean,
    communication: UsbCommunication,
    sdRuntimeKeyState: MutableState<String>
) {
    // Only the cache is written here; the visible LED switch changes through
    // onLedEnabledStateUpdated.
    cacheDeviceRuntimeLedEnabled(
        context,
        resolveCurrentDeviceCacheKey(communication, sdRuntimeKeyState),
        enabled
    )
}

internal fun onLedEnabledStateUpdated(
    enabled: Boolean,
    deviceLedEnabledState: MutableState<Boolean>
) {
    setLedFlag(deviceLedEnabledState, enabled)
}

internal fun onAdcGainChanged(
    context: Context,
    gainDb: Double,
    communication: UsbCommunication,
    sdRuntimeKeyState: MutableState<String>
) {
    // The gain is cached in dB as given, and the shown label is set separately by
    // onAdcGainLabelChanged.
    cacheDeviceRuntimeAdcGain(
        context,
        resolveCurrentDeviceCacheKey(communication, sdRuntimeKeyState),
        gainDb
    )
}

internal fun onAdcGainLabelChanged(
    label: String,
    deviceAdcGainState: MutableState<String>
) {
    setAdcGainLabel(deviceAdcGainState, label)
}

internal fun onPresetDacGainChanged(
    context: Context,
    index: Int,
    communication: UsbCommunication,
    sdRuntimeKeyState: MutableState<String>
) {
    // The preset is cached by index, while its readable label comes through
    // onPresetGainLabelChanged.
    cacheDeviceRuntimePresetDacGain(
        context,
        resolveCurrentDeviceCacheKey(communication, sdRuntimeKeyState),
        index
    )
}

internal fun onPresetGainLabelChanged(
    label: String,
    devicePresetGainLabelState: MutableState<String>
) {
    setPresetGainLabel(devicePresetGainLabelState, label)
}

internal fun onWorkingFlagChanged(
    flag: Boolean,
    bitPerfectWorking: MutableState<Boolean>
) {
    // Only screen state changes here; nothing is cached or sent to the device.
    setWorkingFlag(bitPerfectWorking, flag)
}

internal fun onSelectedIndexAChanged(
    index: Int,
    selectedIndexA: MutableIntState
) {
    // Stores the index as given, with no range check.
    setSelectedIndexA(selectedIndexA, index)
}

internal fun onSelectedIndexBChanged(
    index: Int,
    selectedIndexB: MutableIntState
) {
    // Stores the index as given, with no range check.
    setSelectedIndexB(selectedIndexB, index)
}

internal fun onFilterFlagChanged(
    flag: Boolean,
    bitPerfectFilter: MutableState<Boolean>
) {
    // Only screen state changes here; nothing is cached or sent to the device.
    setFilterFlag(bitPerfectFilter, flag)
}
