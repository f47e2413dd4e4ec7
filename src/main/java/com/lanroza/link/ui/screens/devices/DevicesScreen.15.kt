/*
 * Draws a card with a title and a pill-shaped row of three presets, mapped to the codes 0, 1 and
 * 2. The caller owns the selection: it passes in selectedPreset, and the option whose code matches
 * is filled gold. Tapping any other option gives haptic feedback and reports its code through
 * onPresetChange. Nothing is stored here, so the highlight moves only once the caller passes the
 * new value back in.
 */
package com.lanroza.link.ui.screens.devices

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.backgroundButtonNeutral
import com.lanroza.link.ui.theme.backgroundWhite
import com.lanroza.link.ui.theme.primaryGold
import com.lanroza.link.ui.theme.textDark
import com.lanroza.link.ui.theme.textLight
import com.lanroza.link.ui.theme.transparentColor

// 3D mode preset card: a card with a title and a row of selectable preset labels.
@Composable
fun ThreeDModePresetCard(
    selectedPreset: Int,
    onPresetChange: (Int) -> Unit,
    cardCornerRadius: androidx.compose.ui.unit.Dp
) {
    // Read once per composition and captured by every option's click lambda, so it is also one of
    // the remember keys below.
    val haptic = LocalHapticFeedback.current

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(cardCornerRadius),
        colors = CardDefaults.cardColors(containerColor = backgroundWhite)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // weight(1f) gives the title all the width the segmented control does not use; long
            // titles are cut to one line with an ellipsis.
            Text(
                text = stringResource(StringResources.DEVICE_DETAIL_3D_MODE_PRESET),
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 8.dp),
                fontSize = 16.sp,
                color = textDark,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // The 40dp height minus 3dp padding on each side leaves 34dp, which matches each
            // option's height; each corner radius is half its height, which gives fully round
            // ends.
            Row(
                modifier = Modifier
                    .height(40.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(backgroundButtonNeutral)
                    .padding(3.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // These codes are both what gets compared with selectedPreset and what is sent to
                // onPresetChange; if selectedPreset is outside 0..2, no option is highlighted and
                // every tap fires.
                val presetOptions = listOf(
                    0 to stringResource(StringResources.DEVICE_DETAIL_3D_MODE_GAME),
                    1 to stringResource(StringResources.DEVICE_DETAIL_3D_MODE_MUSIC),
                    2 to stringResource(StringResources.DEVICE_DETAIL_3D_MODE_MOVIE)
                )
                presetOptions.forEach { (preset, label) ->
                    val isSelected = selectedPreset == preset
                    // Keying on isSelected rebuilds the lambda when the selection changes; without
                    // it, a stale flag would let the current option fire again or block one that
                    // was just deselected.
                    val handleClick = remember(preset, isSelected, haptic, onPresetChange) {
                        {
                            // With selectedPreset 1, tapping Music does nothing, while tapping
                            // Movie buzzes and calls onPresetChange(2).
                            if (!isSelected) {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                onPresetChange(preset)
                            }
                        }
                    }
                    // Clip comes before background and clickable so both the fill and the ripple
                    // stay rounded; the padding comes after clickable, so it counts as part of the
                    // touch area.
                    Box(
                        modifier = Modifier
                            .height(34.dp)
                            .clip(RoundedCornerShape(17.dp))
                            .background(if (isSelected) primaryGold else transparentColor)
                            .clickable(onClick = handleClick)
                            .padding(horizontal = 10.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The text switches to the light colour so it stays readable on the gold
                        // fill.
                        Text(
                            text = label,
                            color = if (isSelected) textLight else textDark,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    }
}
