/*
 * Helpers for the devices screen that read and write shared Compose state holders, copy cached
 * device settings into UI state, and run device actions. A name edit is committed by trimming the
 * input, resolving the device cache key, updating the device name and saving it in a coroutine that
 * shows a toast on failure. USB commands first check the connection, then run on the IO
 * dispatcher, and their callbacks and toast run afterwards in the launching scope. Callers own the
 * state objects, so every write here is seen by anything reading them.
 */
package com.lanroza.link.ui.screens.devices

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanroza.link.R
import com.lanroza.link.auth.LanroZaUserApi
import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.backgroundButtonNeutral
import com.lanroza.link.ui.theme.backgroundChip
import com.lanroza.link.ui.theme.primaryGold
import com.lanroza.link.ui.theme.textDark
import com.lanroza.link.ui.theme.textLight
import com.lanroza.link.ui.theme.textSecondary
import com.lanroza.link.ui.theme.transparentColor
import com.lanroza.link.ui.utils.CachedDeviceRuntimeSettings
import com.lanroza.link.ui.utils.SystemVolumeController
import com.lanroza.link.ui.utils.cacheDeviceRuntimeAdcGain
import com.lanroza.link.ui.utils.cacheDeviceRuntimeCs43131FilterType
import com.lanroza.link.ui.utils.cacheDeviceRuntimeCs43131WorkingMode
import com.lanroza.link.ui.utils.cacheDeviceRuntimeLedEnabled
import com.lanroza.link.ui.utils.cacheDeviceRuntimePresetDacGain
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

private fun readCacheKey(state: MutableState<String?>): String? = state.value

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

private fun setCacheKey(state: MutableState<String?>, value: String?) { state.value = value }
private fun setDacGainText(state: MutableState<String>, value: String) { state.value = value }
private fun setAdcGainText(state: MutableState<String>, value: String) { state.value = value }
private fun setWorkingMode(state: MutableIntState, value: Int) { state.intValue = value }
private fun setFilterType(state: MutableIntState, value: Int) { state.intValue = value }
private fun setDeviceName(state: MutableState<String>, value: String) { state.value = value }
private fun setDacVolumeState(state: MutableDoubleState, value: Double) { state.doubleValue = value }
private fun getDacVolumeState(state: MutableDoubleState): Double = state.doubleValue
private fun setAdcGainLabel(state: MutableState<String>, value: String) { state.value = value }
private fun setPresetGainLabel(state: MutableState<String>, value: String) { state.value = value }
private fun setWorkingModeState(state: MutableIntState, value: Int) { state.intValue = value }
private fun setFilterTypeState(state: MutableIntState, value: Int) { state.intValue = value }
private fun setSelectedIndexA(state: MutableIntState, value: Int) { state.intValue = value }
private fun setSelectedIndexB(state: MutableIntState, value: Int) { state.intValue = value }
private fun setLedFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setWorkingFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setFilterFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Prefers the key reported by the connected device and falls back to the remembered one.
internal fun resolveCurrentDeviceCacheKey(
    communication: UsbCommunication,
    deviceCacheKeyState: MutableState<String?>,
): String? {
    // A null or blank key from the device falls back to the key already held in state.
    val currentCacheKey = communication.getCurrentDeviceCacheKey()
        ?.ifBlank { null }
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
internal fun presetDacGainToUiValue(presetDacGain: Int?): String {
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
internal fun applyCachedRuntimeSettingsToUi(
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

internal fun CoroutineScope.commitEditedDeviceName(
    nameEditingState: MutableState<Boolean>,
    nameInputState: MutableState<String>,
    communication: UsbCommunication,
    deviceCacheKeyState: MutableState<String?>,
    deviceNameState: MutableState<String>,
    context: android.content.Context,
    saveFailedMessage: String,
) {
    // Does nothing when no edit is in progress, so a repeated commit is harmless.
    if (!isNameEditing(nameEditingState)) return

    val trimmed = readNameInput(nameInputState).trim()
    // Empty or whitespace-only input is dropped: editing still ends, but the device name and the
    // saved preference keep their old values.
    if (trimmed.isNotEmpty()) {
        // The key is resolved before launching, so the save uses the key current at commit time.
        val cacheKey = resolveCurrentDeviceCacheKey(
            communication = communication,
            deviceCacheKeyState = deviceCacheKeyState,
        )
        // The device name changes at once and is not rolled back if the save fails; only a toast
        // reports the failure.
        setDeviceName(deviceNameState, trimmed)
        launch {
            // With no usable key, the save is skipped without any message.
            if (cacheKey.isNullOrBlank()) return@launch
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
internal fun CoroutineScope.runUsbCommand(
    context: android.content.Context,
    actionFailedMessage: String,
    communication: UsbCommunication,
    spvNotConnectedMessage: String,
    command: () -> Unit,
    onSuccess: (() -> Unit)? = null,
    onFailure: (() -> Unit)? = null,
) {
    launch {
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
/*
 * Screen callbacks that turn user actions on device controls into cached settings, Compose state
 * updates and toasts. Mode, filter, LED, ADC gain and preset gain changes are stored under a cache
 * key that is resolved again from the USB link and the runtime key state on every call. Several
 * controls are split into two callbacks: one writes the cache and one sets the displayed state, so
 * a caller that wants both must invoke both. Volume is also split: dragging updates the shared
 * volume state, and releasing sends that state to the device.
 */
internal fun onDacVolumeDragged(
    volumeController: SystemVolumeController,
    dacVolumeState: MutableDoubleState,
    volume: Int
) {
    // Dragging stores the integer position as a Double in the shared state, which is the value
    // onDacVolumeReleased later reads back.
    setDacVolumeState(dacVolumeState, volume.toDouble())
    // The system volume controller is told about the drag separately from the DAC state.
    volumeController.onUserDrag(volume)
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
    deviceCacheKeyState: MutableState<String?>,
    workingModeState: MutableIntState
) {
    // The setting is cached before the on-screen state changes, under a key derived from the
    // current connection.
    cacheDeviceRuntimeCs43131WorkingMode(
        context,
        resolveCurrentDeviceCacheKey(communication, deviceCacheKeyState),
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
    deviceCacheKeyState: MutableState<String?>,
    filterTypeState: MutableIntState
) {
    cacheDeviceRuntimeCs43131FilterType(
        context,
        resolveCurrentDeviceCacheKey(communication, deviceCacheKeyState),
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
    deviceCacheKeyState: MutableState<String?>
) {
    // Only the cache is written here; the visible LED switch changes through
    // onLedEnabledStateUpdated.
    cacheDeviceRuntimeLedEnabled(
        context,
        resolveCurrentDeviceCacheKey(communication, deviceCacheKeyState),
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
    deviceCacheKeyState: MutableState<String?>
) {
    // The gain is cached in dB as given, and the shown label is set separately by
    // onAdcGainLabelChanged.
    cacheDeviceRuntimeAdcGain(
        context,
        resolveCurrentDeviceCacheKey(communication, deviceCacheKeyState),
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
    deviceCacheKeyState: MutableState<String?>
) {
    // The preset is cached by index, while its readable label comes through
    // onPresetGainLabelChanged.
    cacheDeviceRuntimePresetDacGain(
        context,
        resolveCurrentDeviceCacheKey(communication, deviceCacheKeyState),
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
/*
 * Renders a device header whose name editing is driven entirely by the caller's state. The caller
 * passes the current name, the in-progress text and an editing flag. A tap on the edit icon is
 * reported through onEditClick. While the flag is true, a text field replaces the name, reports
 * each change through onEditingNameChange, and signals the end of editing through onEditDone. When
 * the flag turns true, focus is requested and the software keyboard is shown. Pressing Done, or
 * losing focus after having held it, hides the keyboard and ends the edit.
 */
// Shows the device name and subtitle, and an edit control that swaps the name for an inline
// text field while editing.
@Composable
fun DeviceHeader(
    deviceName: String,
    deviceSubtitle: String,
    isEditingName: Boolean,
    editingName: String,
    onEditingNameChange: (String) -> Unit,
    onEditClick: () -> Unit,
    onEditDone: () -> Unit
) {
    // May be null when no software keyboard controller is available, which is why every use below
    // is a safe call.
    val keyboardController = LocalSoftwareKeyboardController.current
    // Remembered so the same requester stays attached to the text field across recompositions; the
    // effect below uses it to move focus into the field.
    val focusRequester = remember { FocusRequester() }
    // Set true once the field has gained focus, so that a later loss of focus ends the edit while
    // the field's first unfocused report on being attached does not. Keyed on isEditingName, so
    // each edit starts with it false.
    var hasEditedWithKeyboard by remember(isEditingName) { mutableStateOf(false) }
    // Keyed on isEditingName, so it reruns only when the flag flips; by then the field is composed
    // with focusRequester attached, giving requestFocus a target. Turning the flag false does
    // nothing here.
    LaunchedEffect(isEditingName) {
        if (isEditingName) {
            focusRequester.requestFocus()
            keyboardController?.show()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this column all the width left after the 32dp edit box, so a long
            // name cannot push the icon off the row.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                if (isEditingName) {
                    // The field always shows editingName, so a pasted 40-character name appears as
                    // its first 32 characters only once the caller stores the trimmed value it is
                    // given.
                    BasicTextField(
                        value = editingName,
                        // Names are capped at 32 characters.
                        onValueChange = { onEditingNameChange(it.take(32)) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focusRequester)
                            .onFocusChanged { focusState ->
                                if (focusState.isFocused) {
                                    hasEditedWithKeyboard = true
                                } else if (hasEditedWithKeyboard) {
                                    // Losing focus, for example by tapping elsewhere, ends the
                                    // edit the same way the Done action does.
                                    keyboardController?.hide()
                                    onEditDone()
                                }
                            },
                        textStyle = TextStyle(
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold,
                            color = textDark
                        ),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = {
                            keyboardController?.hide()
                            onEditDone()
                        })
                    )
                } else {
                    Text(
                        text = deviceName,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        color = textDark
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = deviceSubtitle,
                    fontSize = 14.sp,
                    color = textSecondary
                )
            }

            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clickable(onClick = onEditClick),
                contentAlignment = Alignment.Center
            ) {
                // Color.Unspecified draws the drawable in its own colors instead of tinting it
                // with the content color.
                Icon(
                    painter = painterResource(R.drawable.ic_edit_circle),
                    contentDescription = stringResource(StringResources.COMMON_EDIT),
                    modifier = Modifier.size(22.dp),
                    tint = Color.Unspecified
                )
            }
        }
    }
}
/*
 * Draws gain controls for the devices screen: a private card with an icon, a title and a segmented
 * low/middle/high or low/high selector, and a standalone pill button for a single gain option.
 * Neither composable holds selection state. The caller passes the current value in and gets the
 * chosen key or click back through a callback, then recomposes with the new value. Colours come
 * from the app theme, and gain labels come from the app's own string table.
 */
// ─── 增益设置卡片（单行：icon+名称 + 内嵌分段按钮，不可折叠）────────────────────

@Composable
internal fun ColumnScope.gainSettingCardContent(
    iconRes       : Int,
    title         : String,
    isTripleGain  : Boolean,
    selectedValue : String,
    haptic        : HapticFeedback,
    onSelect      : (String) -> Unit
) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Unspecified tint keeps the drawable's own colours. A null description keeps screen
            // readers from announcing the icon, so the title text names the setting.
            Icon(painter = painterResource(iconRes), contentDescription = null,
                modifier = Modifier.size(32.dp), tint = Color.Unspecified)
            Spacer(Modifier.width(12.dp))
            // The weight lets the title take only the space the selector leaves, so a long title
            // ends in an ellipsis and does not push the pills off the row.
            Text(title, modifier = Modifier.weight(1f).padding(end = 8.dp),
                color = textDark, fontSize = 16.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Segmented selector: one pill per gain level
            Row(
                modifier = Modifier.height(40.dp).clip(RoundedCornerShape(20.dp))
                    .background(backgroundButtonNeutral).padding(3.dp)
            ) {
                // The first value of each pair is the key compared with selectedValue and passed
                // to onSelect. The second is the shown label. If selectedValue matches no key, for
                // example "middle" when isTripleGain is false, no pill is highlighted.
                val options = if (isTripleGain) {
                    listOf(
                        "low" to stringResource(StringResources.DEVICE_DETAIL_LOW_GAIN),
                        "middle" to stringResource(StringResources.DEVICE_DETAIL_MIDDLE_GAIN),
                        "high" to stringResource(StringResources.DEVICE_DETAIL_HIGH_GAIN)
                    )
                } else {
                    listOf(
                        "low" to stringResource(StringResources.DEVICE_DETAIL_LOW_GAIN),
                        "high" to stringResource(StringResources.DEVICE_DETAIL_HIGH_GAIN)
                    )
                }
                // With three pills, tighter padding and a smaller font help all of them fit beside
                // the title.
                val horizontalPadding = if (isTripleGain) 10.dp else 18.dp
                val fontSize = if (isTripleGain) 13.sp else 14.sp
                options.forEach { (key, label) ->
                    val isSelected = selectedValue == key
                    // The pill height is the container's 40dp minus its 3dp padding on each side:
                    // 40 − 6 = 34dp. A 17dp corner radius, half of that, gives fully round ends.
                    Box(
                        modifier = Modifier.height(34.dp).clip(RoundedCornerShape(17.dp))
                            .background(if (isSelected) primaryGold else transparentColor)
                            .clickable {
                                // Tapping the pill that is already selected does nothing, so
                                // onSelect fires only on a real change and gives no haptic
                                // feedback.
                                if (!isSelected) {
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    onSelect(key)
                                }
                            }
                            .padding(horizontal = horizontalPadding),
                        contentAlignment = Alignment.Center
                    ) {
                        // Selected pills use light text on gold. Unselected pills use dark text on
                        // the neutral track.
                        Text(label, color = if (isSelected) textLight else textDark,
                            fontSize = fontSize, fontWeight = FontWeight.Medium,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
}

/**
 * A pill-shaped chip whose selected look depends only on the isSelected flag from the caller.
 * Unlike the segmented pills, it calls onClick on every tap, even when already selected.
 */
@Composable
fun GainButton(
    modifier: Modifier = Modifier,
    text      : String,
    isSelected: Boolean,
    onClick   : () -> Unit
) {
    // The 40dp height matches the segmented selector's track, so both controls line up in a row.
    Card(
        modifier = modifier.height(40.dp).clickable(onClick = onClick),
        shape     = RoundedCornerShape(20.dp),
        colors    = CardDefaults.cardColors(
            containerColor = if (isSelected) primaryGold else backgroundChip
        )
    ) {
        // wrapContentWidth with 12dp side padding sizes the chip to its label, and the label
        // ellipsizes if the caller's modifier constrains the width.
        Box(modifier = Modifier.wrapContentWidth().fillMaxHeight().padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
            Text(text, color = if (isSelected) textLight else textDark,
                fontSize = 14.sp, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
