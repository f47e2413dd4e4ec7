/*
 * Renders the contents of device settings cards: a row with an icon, a label and a switch for a
 * boolean setting, and a gain card that wraps gain-selection content in a rounded white card. Both
 * read the composition's haptic feedback and either play a long-press vibration or pass the
 * feedback along, then report the user's change to the caller's callback. State stays hoisted:
 * each composable only shows the checked or selected value it is given and never stores it.
 */
package com.lanroza.link.ui.screens.devices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.BackgroundWhite
import com.lanroza.link.ui.theme.PrimaryGold
import com.lanroza.link.ui.theme.SwitchUncheckedTrack
import com.lanroza.link.ui.theme.TextDark
import com.lanroza.link.ui.theme.TextLight

// This part holds the contents of the LED indicator card and the gain setting card,
// which lay out their rows and controls inside a card.
//
// Listed members used here, declared in other parts:
//   @Composable fun ColumnScope.gainSettingCardContent(iconRes: Int, title: String, includeMiddleGain: Boolean, selectedGain: String, feedback: HapticFeedback, onGainChange: (String) -> Unit)
@Composable
private fun LedIndicatorCardContent(
    iconRes: Int,
    title: String?,
    checked: Boolean,
    feedback: androidx.compose.ui.hapticfeedback.HapticFeedback,
    onCheckedChange: (Boolean) -> Unit
) {
    // SpaceBetween pushes the icon-and-label group to the start and the switch to the end, and the
    // padding keeps both clear of the card edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Color.Unspecified leaves the drawable's own colours untinted, and a null
            // contentDescription marks the icon as decorative for accessibility services.
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = Color.Unspecified
            )
            // Falls back to the default LED indicator label when no title is given
            Text(
                text = title ?: stringResource(StringResources.DEVICE_DETAIL_LED_INDICATOR),
                color = TextDark,
                fontSize = 16.sp
            )
        }

        // Setting the minimum interactive size to 0dp stops Material from padding the switch out
        // to its usual 48dp touch target, so the 40dp height set below decides the row's size.
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
            // The switch shows only the caller's checked value and does not flip until the caller
            // recomposes with a new one. The wrapper lambda is remembered, keyed on feedback and
            // onCheckedChange, so the same instance is reused until either changes.
            Switch(
                checked = checked,
                onCheckedChange = remember(feedback, onCheckedChange) {
                    { state: Boolean ->
                        feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                        // The new state is forwarded unchanged; for example, tapping a switch that
                        // is off passes true.
                        onCheckedChange(state)
                    }
                },
                modifier = Modifier.height(40.dp),
                thumbContent = null,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = TextLight,
                    checkedTrackColor = PrimaryGold,
                    uncheckedThumbColor = TextLight,
                    uncheckedTrackColor = SwitchUncheckedTrack
                )
            )
        }
    }
}

/**
 * The card's corner radius is the only parameter used here; title, icon, gain values and the
 * callback all go straight to the content.
 */
@Composable
fun GainSettingCard(
    title: String,
    iconRes: Int,
    selectedGain: String,
    includeMiddleGain: Boolean = false,
    onGainChange: (String) -> Unit,
    cardCornerRadius: Dp
) {
    // The haptic handle is read in composable scope because CompositionLocals cannot be read from
    // inside the callbacks that later use it.
    val feedback = androidx.compose.ui.platform.LocalHapticFeedback.current
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(cardCornerRadius),
        colors = CardDefaults.cardColors(
            containerColor = BackgroundWhite
        )
    ) {
        // Runs inside the Card's ColumnScope, which gainSettingCardContent needs as its receiver.
        gainSettingCardContent(iconRes, title, includeMiddleGain, selectedGain, feedback, onGainChange)
    }
}
