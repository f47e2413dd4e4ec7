/*
 * Draws gain controls for the devices screen: a private card with an icon, a title and a segmented
 * low/middle/high or low/high selector, and a standalone pill button for a single gain option.
 * Neither composable holds selection state. The caller passes the current value in and gets the
 * chosen key or click back through a callback, then recomposes with the new value. Colours come
 * from the app theme, and gain labels come from the app's own string table.
 */
package com.lanroza.link.ui.screens.devices

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.backgroundButtonNeutral
import com.lanroza.link.ui.theme.backgroundChip
import com.lanroza.link.ui.theme.primaryGold
import com.lanroza.link.ui.theme.textDark
import com.lanroza.link.ui.theme.textLight
import com.lanroza.link.ui.theme.transparentColor

// ─── 增益设置卡片（单行：icon+名称 + 内嵌分段按钮，不可折叠）────────────────────

@Composable
private fun GainSettingCard(
    modifier      : Modifier = Modifier,
    iconRes       : Int,
    title         : String,
    selectedValue : String,
    isTripleGain  : Boolean,
    onSelect      : (String) -> Unit
) {
    // The haptic handle is read here, during composition, because the clickable lambda below is
    // not a composable scope and cannot read a composition local itself.
    val haptic = LocalHapticFeedback.current
    // The caller's modifier goes only on the outer card; the inner rows build their own modifiers.
    Card(
        modifier  = modifier,
        shape     = RoundedCornerShape(16.dp),
        colors    = CardDefaults.cardColors(containerColor = backgroundCard),
        elevation = insetCardElevation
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
