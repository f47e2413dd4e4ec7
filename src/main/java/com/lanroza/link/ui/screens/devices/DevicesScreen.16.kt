/*
 * Renders a stateless gain selector. The caller owns the value: it passes it in as gainDb, and
 * each tap reports a new value back through onGainChange, so the highlight moves only when the
 * caller recomposes with the updated value. The header row repeats the value as text, and the pill
 * row below highlights the step equal to gainDb. If gainDb is outside -4..4, no step is
 * highlighted and all nine steps stay tappable.
 */
package com.lanroza.link.ui.screens.devices

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.BackgroundButtonNeutral
import com.lanroza.link.ui.theme.BackgroundWhite
import com.lanroza.link.ui.theme.PrimaryGold
import com.lanroza.link.ui.theme.TextDark
import com.lanroza.link.ui.theme.TextLight
import com.lanroza.link.ui.theme.TextSecondary
import com.lanroza.link.ui.theme.TransparentColor

// A card that shows the current 3D gain value and a row of selectable step buttons from -4 to 4.
@Composable
fun ThreeDGainCard(
    gainDb: Int,
    onGainChange: (Int) -> Unit,
    cardCornerRadius: Dp
) {
    // Read once per composition so the click lambdas can vibrate. It is also a remember key, so
    // the lambdas are rebuilt if the provided feedback object changes.
    val hapticFeedback = LocalHapticFeedback.current

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(cardCornerRadius),
        colors = CardDefaults.cardColors(containerColor = BackgroundWhite)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            // 标题行
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(StringResources.DEVICE_DETAIL_3D_GAIN),
                    color = TextDark,
                    fontSize = 16.sp
                )

                // Shows the raw integer even when it lies outside the step range, for example "7
                // dB" with no pill highlighted.
                Text(
                    text = "$gainDb dB",
                    color = TextSecondary,
                    fontSize = 14.sp
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // 单选按钮行：-4 ~ +4
            val pillHeight = 40.dp
            val pillShape = RoundedCornerShape(20.dp)
            // The range is inclusive at both ends, so it yields nine steps, with 0 in the middle.
            val gainRange = -4..4

            // The 3dp padding is applied after clip and background, so it insets the step buttons
            // inside the grey pill and leaves 40 - 3 - 3 = 34dp of inner height.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(pillHeight)
                    .clip(pillShape)
                    .background(BackgroundButtonNeutral)
                    .padding(3.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                gainRange.forEach { value ->
                    val isSelected = gainDb == value
                    // 40dp minus 6dp gives 34dp, exactly the inner height left by the padding. The
                    // 17dp corner radius is half of 34, so each button's ends are fully round,
                    // just as 20dp is half of the outer 40dp.
                    val buttonHeight = pillHeight - 6.dp
                    val buttonShape = RoundedCornerShape(17.dp)

                    // weight(1f) shares the row width equally among the nine boxes once the eight
                    // 3dp gaps are taken out.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(buttonHeight)
                            .clip(buttonShape)
                            .background(if (isSelected) PrimaryGold else TransparentColor)
                            .clickable(
                                onClick = remember(isSelected, hapticFeedback, onGainChange, value) {
                                    {
                                        // Tapping the step that is already selected does nothing:
                                        // there is no vibration and no callback, so the caller
                                        // never receives the current value again.
                                        if (!isSelected) {
                                            // The vibration fires before the callback, so it still
                                            // happens if onGainChange is slow or throws.
                                            hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                            onGainChange(value)
                                        }
                                    }
                                }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // The label switches to TextLight while its box is filled with
                        // PrimaryGold; unselected labels stay TextDark on the transparent
                        // background.
                        Text(
                            text = value.toString(),
                            color = if (isSelected) TextLight else TextDark,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}
