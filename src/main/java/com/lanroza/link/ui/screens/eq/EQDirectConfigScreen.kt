/*
 * Routes the EQ tab and its sub-page to either a config library or a parametric-EQ band editor.
 * The editor reads band arrays and a gain offset from the USB device on a background thread, then
 * keeps them in Compose state shared by the curve, the parameter rows and the dialogs. Each edit
 * replaces the band list and launches a background push of the whole list together with the global
 * gain and its switch. Curve drags update state only, and push once the finger lifts.
 * Apply-and-save runs saveEqProfile first, and opens the save-method dialog only if
 * hasAppliedToDevice is true afterwards. A successful save starts a countdown that pops the
 * screen.
 */
package com.lanroza.link.ui.screens.eq

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.navigation.Screen
import com.lanroza.link.network.LanroZaPeqApi
import com.lanroza.link.ui.components.TopAppBar
import com.lanroza.link.ui.components.eq.ComposableSingletonsEQDirectConfigComponents
import com.lanroza.link.ui.components.eq.EQConfirmDialog
import com.lanroza.link.ui.components.eq.EQFilterPickerDialog
import com.lanroza.link.ui.components.eq.EQSaveMethodDialog
import com.lanroza.link.ui.components.eq.EQSavingDialog
import com.lanroza.link.ui.components.eq.EQValueInputDialog
import com.lanroza.link.ui.models.eq.EqBand
import com.lanroza.link.ui.models.eq.EqFilterType
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.backgroundSoft
import com.lanroza.link.ui.theme.backgroundWhite
import com.lanroza.link.ui.theme.primaryGold
import com.lanroza.link.ui.theme.textDark
import com.lanroza.link.ui.theme.textLight
import com.lanroza.link.ui.theme.textSecondary
import com.lanroza.link.ui.theme.textTertiary
import com.lanroza.link.ui.utils.HideBottomBarOnEnter
import com.lanroza.link.ui.utils.eq.clampFrequency
import com.lanroza.link.ui.utils.eq.clampGain
import com.lanroza.link.ui.utils.eq.clampQ
import com.lanroza.link.ui.utils.eq.computeBandHighlightRange
import com.lanroza.link.ui.utils.eq.computeEqCurveSamples
import com.lanroza.link.ui.utils.eq.formatFrequency
import com.lanroza.link.ui.utils.eq.formatGainDb
import com.lanroza.link.ui.utils.eq.formatQValue
import com.lanroza.link.ui.utils.eq.logToNormalized
import com.lanroza.link.ui.utils.eq.normalizedToLog
import com.lanroza.link.ui.utils.eq.parseInputFloat
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * These are the log-frequency axis bounds shared by the curve samples, the highlight, the marker
 * and the drag-to-frequency mapping.
 */
private const val MIN_FREQ = 20f
private const val MAX_FREQ = 20000f
// The curve's vertical half-range in dB.
private const val CURVE_RANGE_DB = 18f
/**
 * Each step lasts one second. A value of 3 counts 3, 2, 1, 0 and pops on reaching 0, about three
 * seconds after the save.
 */
private const val BACK_COUNTDOWN_SECONDS = 3

// The reset values: the scene presets' band centres, flat, Q 0.7, Peak.
private val flatBands = listOf(31f, 62f, 125f, 250f, 500f, 1000f, 2000f, 4000f)
    .map { EqBand(it, 0f, 0.7f, EqFilterType.Peak) }

/**
 * Loading is set at the start of every read. A failed read becomes NotConnected or Failed
 * depending on whether the device reports a connection.
 */
private enum class EditorLoadState { Loading, NotConnected, Failed, Loaded }

/**
 * The EQ tab and its sub-page both render this screen: the route it is first composed under picks
 * the config library (`eq`) or the band editor (`eq_direct_config`, without the bottom bar).
 */
@Composable
fun EQDirectConfigScreen(navController: NavHostController) {
    // The route is read once and remembered, so later navigation does not switch this instance
    // between library and editor. Any other route, null included, shows EQScreen.
    val route = remember { navController.currentBackStackEntry?.destination?.route }
    if (route == Screen.EQDirectConfig.route) {
        HideBottomBarOnEnter(navController)
        EQDirectConfigEditor(navController)
    } else {
        EQScreen(navController)
    }
}

/**
 * Reads the eight bands and the global gain from the device; each edit is pushed to the device at
 * once, and apply-and-save then offers to save the bands as a local or uploaded profile.
 */
@Composable
private fun EQDirectConfigEditor(navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val usb = remember(context) { UsbCommunication.getInstance(context) }
    // These are resolved in composition because they are used inside click callbacks and
    // coroutines.
    val saveFailedMessage = stringResource(StringResources.EQ_DIRECT_SAVE_UPLOAD_FAILED)
    val saveSuccessLocalMessage = stringResource(StringResources.EQ_DIRECT_SAVE_SUCCESS_LOCAL)
    val saveSuccessCloudMessage = stringResource(StringResources.EQ_DIRECT_SAVE_SUCCESS_CLOUD)
    val invalidParamsMessage = stringResource(StringResources.EQ_DIRECT_INVALID_PARAMS)

    var loadState by remember { mutableStateOf(EditorLoadState.Loading) }
    // Incrementing this restarts the loading effect. The retry button uses it.
    var loadAttempt by remember { mutableIntStateOf(0) }
    // This and the other state objects held without delegation are passed whole to helpers.
    // hasAppliedToDevice is read back after saveEqProfile returns.
    val bands = remember { mutableStateOf(flatBands) }
    // Index into bands. Reads are coerced below, in case a loaded list is shorter.
    var selectedBand by remember { mutableIntStateOf(0) }
    // The gain value in dB. Whether it applies is held separately by globalGainEnabled.
    var globalGain by remember { mutableFloatStateOf(0f) }
    val globalGainEnabled = remember { mutableStateOf(false) }
    val hasAppliedToDevice = remember { mutableStateOf(false) }
    val showSavingDialog = remember { mutableStateOf(false) }
    // Names the band field whose input dialog is open. Null means none is open.
    var editing by remember { mutableStateOf<InputField?>(null) }
    var editingGlobalGain by remember { mutableStateOf(false) }
    var showFilterPicker by remember { mutableStateOf(false) }
    var showResetConfirm by remember { mutableStateOf(false) }
    var showSaveMethod by remember { mutableStateOf(false) }
    // Null means no countdown. It is set only after a successful save.
    var backCountdown by remember { mutableStateOf<Int?>(null) }

    // Runs on first composition and on each retry. If any of the four arrays is missing or has
    // another type, the bands keep their current values (flat on the first read) and the notice is
    // shown instead.
    LaunchedEffect(loadAttempt) {
        loadState = EditorLoadState.Loading
        val values = withContext(Dispatchers.IO) { loadPeqValues(usb) }
        val freqs = values?.get("freqs") as? IntArray
        val gains = values?.get("gains") as? DoubleArray
        val qs = values?.get("qs") as? DoubleArray
        val filterTypes = values?.get("filterTypes") as? IntArray
        if (freqs == null || gains == null || qs == null || filterTypes == null) {
            loadState = if (usb.isSpvConnected) EditorLoadState.Failed else EditorLoadState.NotConnected
            return@LaunchedEffect
        }
        // The band count follows freqs.size, and the other arrays are read at the same indexes.
        bands.value = List(freqs.size) {
            EqBand(freqs[it].toFloat(), gains[it].toFloat(), qs[it].toFloat(), EqFilterType.fromSpvType(filterTypes[it]))
        }
        // A missing or non-Double offset counts as 0. The switch starts on only for a non-zero
        // offset: -3 turns it on, 0 leaves it off.
        globalGain = ((values["gainOffset"] as? Double) ?: 0.0).toFloat()
        globalGainEnabled.value = globalGain != 0f
        loadState = EditorLoadState.Loaded
    }
    // Restarts on each change of backCountdown: it waits one second and decrements, and pops once
    // the value reaches 0.
    LaunchedEffect(backCountdown) {
        val seconds = backCountdown ?: return@LaunchedEffect
        if (seconds <= 0) {
            navController.popBackStack()
        } else {
            delay(1000)
            backCountdown = seconds - 1
        }
    }

    // Bands and gain are captured on the calling thread before the IO launch, so later edits do
    // not change what this push sends. The switch is passed as its state object.
    fun push() {
        val snapshot = bands.value
        val gain = globalGain
        scope.launch(Dispatchers.IO) { pushSpvEqProfileQuietly(usb, snapshot, gain, globalGainEnabled) }
    }
    // Writes a new list so the state change is seen. Drags pass andPush = false to avoid sending
    // every move.
    fun updateBand(andPush: Boolean = true, transform: (EqBand) -> EqBand) {
        bands.value = bands.value.toMutableList().also { it[selectedBand] = transform(it[selectedBand]) }
        if (andPush) push()
    }
    // Coerced so the view survives a shorter loaded list. For example, with index 7 selected and 5
    // bands read, the fifth band is shown.
    val band = bands.value[selectedBand.coerceAtMost(bands.value.lastIndex)]

    Column(modifier = Modifier
        .fillMaxSize()
        .background(backgroundWhite)) {
        TopAppBar(
            title = stringResource(StringResources.EQ_DIRECT_TITLE),
            onBackClick = { navController.popBackStack() },
        )
        // Until the read succeeds, the notice replaces the editor. The bottom buttons stay
        // visible.
        if (loadState != EditorLoadState.Loaded) {
            LoadStateNotice(loadState) { loadAttempt++ }
        } else LazyColumn(modifier = Modifier.weight(1f)) {
            item {
                SectionTitle(stringResource(StringResources.EQ_DIRECT_CURVE))
                // Frequency is rounded to whole Hz. The normalised y maps to gain with the top at
                // +18 dB, the middle at 0 and the bottom at -18, so y = 0.25 gives (0.5 - 0.25) ×
                // 2 × 18 = +9 dB. On lift, the final state is pushed once.
                ResponseCurve(bands.value, band) { x, y, done ->
                    if (done) {
                        push()
                    } else {
                        updateBand(andPush = false) {
                            it.copy(
                                frequencyHz = clampFrequency(normalizedToLog(x, MIN_FREQ, MAX_FREQ)).roundToInt().toFloat(),
                                gainDb = clampGain((0.5f - y) * 2f * CURVE_RANGE_DB),
                            )
                        }
                    }
                }
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Numbered chips start at 1. Tapping one only changes the selection, and
                    // nothing is pushed.
                    bands.value.indices.forEach { index ->
                        val selected = index == selectedBand
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .clip(CircleShape)
                                .background(if (selected) primaryGold else backgroundSoft)
                                .clickable { selectedBand = index },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("${index + 1}", color = if (selected) textLight else textDark, fontSize = 14.sp)
                        }
                    }
                }
            }
            item {
                // The filter row opens the picker. The frequency, gain and Q rows open the value
                // input dialog for their field.
                ParamRow(stringResource(StringResources.EQ_DIRECT_FILTER), stringResource(band.filter.labelRes)) {
                    showFilterPicker = true
                }
                ParamRow(
                    stringResource(StringResources.EQ_DIRECT_FREQUENCY), formatFrequency(band.frequencyHz),
                    stringResource(StringResources.EQ_DIRECT_FREQUENCY_RANGE),
                ) { editing = InputField.Frequency }
                ParamRow(stringResource(StringResources.EQ_DIRECT_GAIN_DB), formatGainDb(band.gainDb)) {
                    editing = InputField.Gain
                }
                ParamRow(
                    stringResource(StringResources.EQ_DIRECT_Q_VALUE), formatQValue(band.q),
                    stringResource(StringResources.EQ_DIRECT_Q_RANGE),
                ) { editing = InputField.Q }
            }
            item {
                SectionTitle(stringResource(StringResources.EQ_DIRECT_GAIN_SECTION))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(StringResources.EQ_DIRECT_GLOBAL_GAIN_LABEL),
                        color = textDark,
                        fontSize = 16.sp,
                        modifier = Modifier.weight(1f),
                    )
                    // Tapping the shown gain opens its input dialog. The switch beside it is a
                    // separate toggle.
                    Text(
                        text = formatGainDb(globalGain),
                        color = primaryGold,
                        fontSize = 16.sp,
                        modifier = Modifier
                            .clickable { editingGlobalGain = true }
                            .padding(horizontal = 12.dp),
                    )
                    // Toggling the switch pushes at once without changing the gain value itself.
                    Switch(
                        checked = globalGainEnabled.value,
                        onCheckedChange = {
                            globalGainEnabled.value = it
                            push()
                        },
                        colors = SwitchDefaults.colors(checkedTrackColor = primaryGold),
                    )
                }
                Text(
                    text = stringResource(StringResources.EQ_DIRECT_GLOBAL_GAIN_NOTICE),
                    color = textTertiary,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }
            item(content = ComposableSingletonsEQScreenKt.editorVersionFooter)
        }
        // Copied to a local so the null check below can smart-cast it.
        val countdown = backCountdown
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // During the countdown the reset and save buttons are replaced, so another save cannot
            // start.
            if (countdown != null) {
                Text(stringResource(StringResources.EQ_DIRECT_BACK_COUNTDOWN, countdown), color = textSecondary, fontSize = 15.sp)
            } else {
                OutlinedButton(
                    onClick = { showResetConfirm = true },
                    modifier = Modifier.weight(1f),
                    content = ComposableSingletonsEQDirectConfigScreenKt.resetLabel,
                )
                // The flag is cleared before saveEqProfile runs. The save-method dialog opens only
                // if the flag is true once the call returns.
                Button(
                    onClick = {
                        showSavingDialog.value = true
                        hasAppliedToDevice.value = false
                        scope.launch {
                            saveEqProfile(
                                context, saveFailedMessage, saveSuccessLocalMessage, usb, bands.value, globalGain,
                                globalGainEnabled.value, showSavingDialog, hasAppliedToDevice,
                            )
                            showSaveMethod = hasAppliedToDevice.value
                        }
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = primaryGold, contentColor = textLight),
                    content = ComposableSingletonsEQDirectConfigScreenKt.applySaveLabel,
                )
            }
        }
    }

    // The dialog closes before parsing. Unparsable text shows a toast and leaves the band as it
    // was, and a parsed value is clamped to its field's range and pushed.
    editing?.let { field ->
        val (title, helper) = when (field) {
            InputField.Frequency -> StringResources.EQ_DIRECT_FREQUENCY to StringResources.EQ_DIRECT_INPUT_FREQUENCY_HELPER
            InputField.Gain -> StringResources.EQ_DIRECT_GAIN_INPUT_TITLE to StringResources.EQ_DIRECT_INPUT_GAIN_HELPER
            InputField.Q -> StringResources.EQ_DIRECT_Q_VALUE to StringResources.EQ_DIRECT_INPUT_Q_HELPER
        }
        EQValueInputDialog(
            title = stringResource(title),
            helper = stringResource(helper),
            onDismiss = { editing = null },
            onConfirm = { text ->
                editing = null
                val value = parseInputFloat(text) ?: return@EQValueInputDialog showToast(context, invalidParamsMessage)
                updateBand {
                    when (field) {
                        InputField.Frequency -> it.copy(frequencyHz = clampFrequency(value))
                        InputField.Gain -> it.copy(gainDb = clampGain(value))
                        InputField.Q -> it.copy(q = clampQ(value))
                    }
                }
            },
        )
    }
    // Same flow for the global gain. The value is clamped and then rounded, so 4.6 is stored as 5.
    if (editingGlobalGain) {
        EQValueInputDialog(
            title = stringResource(StringResources.EQ_DIRECT_GLOBAL_GAIN_TITLE),
            helper = stringResource(StringResources.EQ_DIRECT_INPUT_GAIN_HELPER),
            onDismiss = { editingGlobalGain = false },
            onConfirm = { text ->
                editingGlobalGain = false
                val value = parseInputFloat(text) ?: return@EQValueInputDialog showToast(context, invalidParamsMessage)
                // The device keeps the global gain in whole dB.
                globalGain = clampGain(value).roundToInt().toFloat()
                push()
            },
            dismissLabel = ComposableSingletonsEQDirectConfigComponents.globalGainCancelLabel,
            confirmLabel = ComposableSingletonsEQDirectConfigComponents.globalGainConfirmLabel,
        )
    }
    if (showFilterPicker) {
        EQFilterPickerDialog(
            selected = band.filter,
            onDismiss = { showFilterPicker = false },
            onConfirm = { type ->
                showFilterPicker = false
                updateBand { it.copy(filter = type) }
            },
        )
    }
    // Reset restores the flat eight-band list and a 0 dB gain, then pushes. The switch state and
    // the selected index are left unchanged.
    if (showResetConfirm) {
        EQConfirmDialog(
            title = stringResource(StringResources.EQ_DIRECT_RESET_CONFIRM_TITLE),
            message = stringResource(StringResources.EQ_DIRECT_RESET_CONFIRM_MESSAGE),
            confirmText = stringResource(StringResources.EQ_DIRECT_RESET_CONFIRM_ACTION),
            onDismiss = { showResetConfirm = false },
            onConfirm = {
                showResetConfirm = false
                bands.value = flatBands
                globalGain = 0f
                push()
            },
        )
    }
    if (showSavingDialog.value) EQSavingDialog()
    // The preamp is sent as 0 while the switch is off, so a -4 dB gain with the switch off saves
    // 0. Success shows the local or cloud message and starts the back countdown. Failure shows the
    // exception's message or the generic one.
    if (showSaveMethod) {
        EQSaveMethodDialog(
            onBack = { showSaveMethod = false },
            onSave = { title, description, uploadToCloud ->
                showSaveMethod = false
                val snapshot = bands.value
                val preampGainDb = if (globalGainEnabled.value) globalGain else 0f
                scope.launch {
                    runCatching {
                        withContext(Dispatchers.IO) {
                            LanroZaPeqApi.saveConfig(
                                context, title, description, usb.productName.orEmpty(), snapshot, preampGainDb, uploadToCloud,
                            )
                        }
                    }.onSuccess {
                        showToast(context, if (uploadToCloud) saveSuccessCloudMessage else saveSuccessLocalMessage)
                        backCountdown = BACK_COUNTDOWN_SECONDS
                    }.onFailure { showToast(context, it.message ?: saveFailedMessage) }
                }
            },
        )
    }
}

@Composable
private fun LoadStateNotice(loadState: EditorLoadState, onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Loading shows a spinner. The other states show a message chosen by connection state and
        // a retry button. Loaded never reaches here.
        if (loadState == EditorLoadState.Loading) {
            CircularProgressIndicator(color = primaryGold)
            Text(stringResource(StringResources.EQ_DIRECT_LOADING_FROM_DEVICE), color = textSecondary)
        } else {
            val message = if (loadState == EditorLoadState.NotConnected) {
                StringResources.EQ_DIRECT_RETRY_AFTER_CONNECT
            } else {
                StringResources.EQ_DIRECT_READ_FAILED
            }
            Text(stringResource(message), color = textSecondary)
            Button(
                onClick = onRetry,
                colors = ButtonDefaults.buttonColors(containerColor = primaryGold, contentColor = textLight),
            ) {
                Text(stringResource(StringResources.EQ_DIRECT_RETRY_READ))
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        color = textDark,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 8.dp),
    )
}

/**
 * The whole row is the click target. The optional hint appears under the label.
 */
@Composable
private fun ParamRow(label: String, value: String, hint: String? = null, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(label, color = textDark, fontSize = 16.sp)
            if (hint != null) Text(hint, color = textTertiary, fontSize = 12.sp)
        }
        Text(value, color = primaryGold, fontSize = 16.sp)
    }
}

/**
 * The summed response of all bands on a log-frequency axis, the selected band's width shaded and
 * its point marked. Dragging moves the selected band (x to frequency, y to gain): onDrag gets the
 * normalised position, and done = true once the finger lifts.
 */
@Composable
private fun ResponseCurve(bands: List<EqBand>, selected: EqBand, onDrag: (Float, Float, Boolean) -> Unit) {
    // Recomputed only when the band list changes. updateBand builds a new list, so each drag step
    // resamples.
    val curve = remember(bands) { computeEqCurveSamples(bands, MIN_FREQ, MAX_FREQ) }
    val highlight = computeBandHighlightRange(selected, MIN_FREQ, MAX_FREQ)
    val lineColor = textTertiary
    // pointerInput(Unit) never restarts its gesture block. Without this, that block would keep
    // calling the first onDrag it saw.
    val currentOnDrag by rememberUpdatedState(onDrag)
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp)
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(backgroundSoft)
            .pointerInput(Unit) {
                // Positions are clamped to 0–1, so dragging past an edge pins the band there. On
                // lift, the 0, 0 coordinates come with done = true.
                detectDragGestures(onDragEnd = { currentOnDrag(0f, 0f, true) }) { change, _ ->
                    currentOnDrag(
                        (change.position.x / size.width).coerceIn(0f, 1f),
                        (change.position.y / size.height).coerceIn(0f, 1f),
                        false,
                    )
                }
            },
    ) {
        // Maps gain to height: 0 dB at the middle, ±18 dB at the edges, and beyond that clamped.
        // With a 180 px height, +9 dB gives 90 - 0.5 × 90 = 45.
        fun yOf(gainDb: Float) = size.height / 2f - gainDb.coerceIn(-CURVE_RANGE_DB, CURVE_RANGE_DB) / CURVE_RANGE_DB * size.height / 2f
        if (highlight != null) {
            drawRect(
                color = primaryGold.copy(alpha = 0.15f),
                topLeft = Offset(highlight.first * size.width, 0f),
                size = Size((highlight.second - highlight.first) * size.width, size.height),
            )
        }
        // This is the 0 dB reference line.
        drawLine(lineColor, Offset(0f, size.height / 2f), Offset(size.width, size.height / 2f), strokeWidth = 1f)
        val path = Path()
        // The first sample starts the path, and each later one extends it with a straight segment.
        curve.forEachIndexed { index, point ->
            val x = point.xNorm * size.width
            if (index == 0) path.moveTo(x, yOf(point.gainDb)) else path.lineTo(x, yOf(point.gainDb))
        }
        drawPath(path, primaryGold, style = Stroke(width = 3.dp.toPx()))
        // The marker uses the same log and gain mapping as dragging, so it sits under the finger.
        drawCircle(
            color = primaryGold,
            radius = 6.dp.toPx(),
            center = Offset(logToNormalized(selected.frequencyHz, MIN_FREQ, MAX_FREQ) * size.width, yOf(selected.gainDb)),
        )
    }
    Spacer(Modifier.height(4.dp))
}
