/*
 * Converts equalizer peak data into the state objects used by the peak editor, stored emulation,
 * grid pages and discrete configuration, and derives the curve and hint modes from the display
 * settings flags. It also holds the Done and focus handlers for a device header text field. These
 * two handlers share one MutableState<Boolean> flag, so together they hide the keyboard and call
 * onFocusCleared once per editing session. It ends with a composable placeholder for when no
 * device content is present.
 */
package com.lanroza.link.ui.screens.devices

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanroza.link.R
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.BackgroundSoftAlt
import com.lanroza.link.ui.theme.TextMuted
import com.lanroza.link.ui.theme.TextNearBlack

/**
 * Only the frequency is converted, from normalized form to Hz via EqMath.freqFromNormalized; gain
 * in tenths of a dB and q pass through unchanged.
 */
private fun EqPeak.toEditorState(labels: PeakEditorLabels): PeakEditorState = PeakEditorState(
    freqHz = EqMath.freqFromNormalized(freqNorm),
    gainTenthDb = gainTenthDb,
    q = q,
    labels = labels,
)

/**
 * Unlike the editor state, this keeps the normalized frequency and carries the enabled and
 * manuallyEdited flags.
 */
private fun EqPeak.toStoredAuxEmulationState(): StoredAuxEmulationState = StoredAuxEmulationState(
    freqNorm = freqNorm,
    gainTenthDb = gainTenthDb,
    q = q,
    enabled = enabled,
    manuallyEdited = manuallyEdited,
)

private fun EqPeak.toGridPageState(selected: Boolean, editable: Boolean): GridPageState = GridPageState(
    selected = selected,
    editable = editable,
    freqNorm = freqNorm,
    gainTenthDb = gainTenthDb,
    q = q,
)

/**
 * usesRawMovement is derived, not stored: it is true exactly when rawMovementByBand is non-null.
 */
private fun DiscreteReferenceData.toDiscreteConfig(): DiscreteConfig = DiscreteConfig(
    rangeDb = rangeDb,
    rawMovementByBand = rawMovementByBand,
    usesRawMovement = rawMovementByBand != null,
)

private val EqDisplaySettings.shouldShowPracticalDiscreteHint: Boolean
    get() = isDiscreteRange && isSmallDevice

/**
 * inGainStepMode and snapsPeakEditorToSteps test the same two flags. They are kept separate, so
 * changing one does not change the other.
 */
private fun EqDisplaySettings.inGainStepMode(): Boolean = isDiscreteRange && isGainSteppedMode
private fun EqDisplaySettings.snapsPeakEditorToSteps(): Boolean = isDiscreteRange && isGainSteppedMode
private fun EqDisplaySettings.isRawContinuousMode(): Boolean = !isAdvancedModeEnabled
/**
 * Because of the isDiscreteRange test, this and usesVisualCurveMode are never true at the same
 * time.
 */
private fun EqDisplaySettings.showsContinuousTransferPoints(): Boolean =
    isAdvancedModeEnabled && !isDiscreteRange
private fun EqDisplaySettings.usesVisualCurveMode(): Boolean =
    isAdvancedModeEnabled && isDiscreteRange && isVisualCurveEnabled
/**
 * Needs a connected device as well as advanced mode.
 */
private fun EqDisplaySettings.showsThinBaseCurve(deviceConnected: Boolean): Boolean =
    deviceConnected && isAdvancedModeEnabled
/**
 * Depends only on isGainSteppedMode, with no advanced-mode or discrete-range check.
 */
private fun EqDisplaySettings.usesSteppedVisualCurve(): Boolean =
    !isGainSteppedMode
/**
 * When advanced mode and discrete range are both on, exactly one of this and usesVisualCurveMode
 * is true, decided by isVisualCurveEnabled.
 */
private fun EqDisplaySettings.showsPracticalCurveHint(): Boolean =
    isAdvancedModeEnabled && isDiscreteRange && !isVisualCurveEnabled
private fun deviceHeaderFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setDeviceHeaderFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Clearing the flag before hiding the keyboard makes the focus-loss event that may follow return
 * early at the flag check, so onFocusCleared is not called twice.
 */
private fun onDeviceHeaderDone(
    keyboard: SoftwareKeyboardController?,
    onFocusCleared: () -> Unit,
    hadFocus: MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") scope: KeyboardActionScope,
) {
    setDeviceHeaderFlag(hadFocus, false)
    keyboard?.hide()
    onFocusCleared()
}

private fun onDeviceHeaderFocusChanged(
    keyboard: SoftwareKeyboardController?,
    hadFocus: MutableState<Boolean>,
    onFocusCleared: () -> Unit,
    focusState: FocusState,
) {
    // Gaining focus only records that the field was focused.
    if (focusState.isFocused) {
        setDeviceHeaderFlag(hadFocus, true)
        return
    }
    // A focus-loss event while the flag is false does nothing, for example after Done has already
    // run.
    if (!deviceHeaderFlag(hadFocus)) return
    setDeviceHeaderFlag(hadFocus, false)
    keyboard?.hide()
    onFocusCleared()
}

/**
 * A centered column: a 170dp circle holding a 110dp image, an 18dp gap, the title, an 8dp gap and
 * the subtitle.
 */
@Composable
fun DeviceEmptyState(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        Box(
            modifier = Modifier
                .size(170.dp)
                .clip(CircleShape)
                .background(BackgroundSoftAlt),
            contentAlignment = Alignment.Center
        ) {
            // The null contentDescription treats the image as decorative for accessibility
            // services.
            Image(
                painter = painterResource(id = R.drawable.ic_eq_empty),
                contentDescription = null,
                modifier = Modifier.size(110.dp)
            )
        }

        Spacer(Modifier.height(18.dp))

        Text(
            text = stringResource(StringResources.DEVICE_EMPTY_TITLE),
            color = TextNearBlack,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )

        Spacer(Modifier.height(8.dp))

        Text(
            text = stringResource(StringResources.DEVICE_EMPTY_SUBTITLE),
            color = TextMuted,
            fontSize = 14.sp
        )
    }
}
