/*
 * Provides pieces of the devices screen: a helper that maps a horizontal scroll offset to the
 * preset slot closest to the viewport center, a canvas routine that draws a tick ruler across the
 * scrollable track, a tappable advanced-settings card, and a modal scene-switch notice.
 * nearestIndex and drawGearTicks use the same track geometry: start padding on both sides plus one
 * itemWidthPx per preset. A change to that layout has to be made in both. The notice keeps no
 * state of its own, so the caller decides when it is shown and removed.
 */
package com.lanroza.link.ui.screens.devices

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanroza.link.R
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.backgroundWhite
import com.lanroza.link.ui.theme.primaryGold
import com.lanroza.link.ui.theme.textDark
import com.lanroza.link.ui.theme.textLight
import com.lanroza.link.ui.theme.textSecondary
import kotlin.math.roundToInt

// Index of the preset whose slot lies nearest to the viewport center at the given scroll offset.
internal fun nearestIndex(
    viewportWidthPx: Float,
    startPaddingPx: Float,
    itemWidthPx: Float,
    presets: List<Pair<String, String>>,
    scrollValue: Int,
): Int {
    // Shifts the viewport center into slot space so that each slot's center falls on a whole
    // multiple of itemWidthPx. For example, a viewport of 400, padding of 200, item width of 80
    // and scroll of 160 give 160 + 200 - 200 - 40 = 120.
    val target = scrollValue + viewportWidthPx / 2f - startPaddingPx - (itemWidthPx / 2f)
    // Continuing the example, 120 / 80 = 1.5, and roundToInt rounds half up, so the result is slot
    // 2.
    val index = (target / itemWidthPx).roundToInt()
    // Clamps the result to a valid slot when overscrolled past either end. presets must be
    // non-empty: with size 0 the range is 0..-1, and coerceIn throws.
    return index.coerceIn(0, presets.size - 1)
}

/**
 * Draws vertical ticks from x = 0 across the full width of the scrollable content. It uses only
 * the size of presets, not its contents.
 */
private fun DrawScope.drawGearTicks(
    startPaddingPx: Float,
    itemWidthPx: Float,
    presets: List<Pair<String, String>>,
    tickColor: Color,
) {
    // Matches the content width used by nearestIndex. For example, a padding of 200 and 5 presets
    // of 80 give 800.
    val trackWidth = startPaddingPx * 2 + (presets.size * itemWidthPx)
    val tickStepPx = 8.dp.toPx()
    val minorTickHeightPx = 8.dp.toPx()
    val majorTickHeightPx = 14.dp.toPx()
    val tickThicknessPx = 1.dp.toPx()
    // coerceAtLeast(1) keeps at least one step even when the track is narrower than one tick. At a
    // density of 2, the step is 16px, so 800 / 16 gives 50 steps.
    val tickCount = (trackWidth / tickStepPx).toInt().coerceAtLeast(1)
    // Every tick is centered on this line, whatever its height.
    val centerY = size.height / 2f

    // Ticks alternate between major and minor heights, centered vertically.
    repeat(tickCount + 1) { index ->
        val x = index * tickStepPx
        // Even indices are major, so the tick at x = 0 is tall and major ticks sit 16dp apart.
        // Because repeat runs tickCount + 1 times, the 800px example draws 51 ticks, and the last
        // one is at x = 800.
        val isMajor = index % 2 == 0
        val height = if (isMajor) majorTickHeightPx else minorTickHeightPx
        val top = centerY - (height / 2f)
        val bottom = centerY + (height / 2f)
        drawLine(
            color = tickColor,
            start = Offset(x, top),
            end = Offset(x, bottom),
            strokeWidth = tickThicknessPx,
        )
    }
}

/**
 * The whole card is one click target that calls onClick. The title and arrow are not separately
 * clickable.
 */
@Composable
fun AdvancedSettingsCard(
    onClick: () -> Unit,
    cardCornerRadius: Dp,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(cardCornerRadius),
        colors = CardDefaults.cardColors(containerColor = backgroundWhite),
    ) {
        // SpaceBetween pins the title to the left edge and the arrow to the right.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                text = stringResource(StringResources.SETTINGS_ADVANCED_TITLE),
                color = textSecondary,
                fontSize = 16.sp,
                lineHeight = 24.sp,
            )
            Image(
                painter = painterResource(id = R.drawable.ic_arrow_right),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

/**
 * A full-screen overlay with a single action. It must be composed above the content it covers for
 * the dim backdrop to fill the screen.
 */
@Composable
private fun SceneSwitchNoticeDialog(
    onConfirm: () -> Unit,
) {
    // Remembered so the same interaction source survives recomposition. Together with indication =
    // null, the backdrop takes taps without showing a ripple.
    val dimInteractionSource = remember { MutableInteractionSource() }
    val dialogShape = RoundedCornerShape(22.dp)
    // Dimmed backdrop that swallows taps without a ripple.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f))
            .clickable(
                interactionSource = dimInteractionSource,
                indication = null,
                onClick = {},
            ),
        contentAlignment = Alignment.Center,
    ) {
        Card(
            shape = dialogShape,
            colors = CardDefaults.cardColors(containerColor = backgroundWhite),
        ) {
            // A fixed width of 300dp keeps the dialog the same size regardless of screen width.
            // The padding sits inside that width.
            Column(
                modifier = Modifier
                    .width(300.dp)
                    .padding(horizontal = 24.dp, vertical = 22.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                    painter = painterResource(id = R.drawable.ic_reset_confirm),
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = stringResource(StringResources.DEVICE_SCENE_SWITCH_NOTICE_TITLE),
                    color = textDark,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = stringResource(StringResources.DEVICE_SCENE_SWITCH_NOTICE_MESSAGE),
                    color = textSecondary,
                    fontSize = 14.sp,
                )
                Spacer(modifier = Modifier.height(18.dp))
                // The only way to act on the dialog, because the backdrop's click handler is
                // empty. Closing the dialog depends on the caller reacting to onConfirm.
                Button(
                    onClick = onConfirm,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp),
                    shape = RoundedCornerShape(22.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = primaryGold,
                        contentColor = textLight,
                    ),
                ) {
                    Text(text = stringResource(StringResources.DEVICE_SCENE_SWITCH_NOTICE_CONFIRM))
                }
            }
        }
    }
}
