/*
 * Renders a horizontal volume slider from 0 to 100 between two volume icons, with percentage
 * labels below it. The caller owns the volume: drags turn pointer positions into integer volumes
 * reported through onVolumeChange, and the new value comes back as the volume parameter, which the
 * Canvas redraws and the labels reposition from. onDragStateChange brackets each gesture with true
 * and false. Two measured widths, of the whole column and of the track box, are stored in state
 * and gate the label row until layout has run once.
 */
package com.lanroza.link.ui.screens.devices

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanroza.link.R
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.textDark
import com.lanroza.link.ui.theme.textLight
import com.lanroza.link.ui.theme.textSecondary
import com.lanroza.link.ui.theme.volumeActiveTrack
import com.lanroza.link.ui.theme.volumeCurrentValueText
import com.lanroza.link.ui.theme.volumeInactiveTrack

// This file holds part of the DevicesScreen top-level functions: the volume slider composable.
// It draws the track, the thumb labels and the drag handling, and fires haptics at the edges.
// Used here, declared in another part:
//   private fun customVolumeSliderDraw(inactiveTrack: Color, volume: Int, activeTrack: Color, textColor: Color, activeTrackAlt: Color, trackWidth: MutableIntState, scope: DrawScope)
@Composable
fun CustomVolumeSlider(
    volume: Int,
    onVolumeChange: (Int) -> Unit,
    onDragStateChange: (Boolean) -> Unit,
) {
    val localHapticFeedback = LocalHapticFeedback.current
    // Remembers which edge value last buzzed; it is cleared once the volume leaves both edges, so
    // moving back to 0 or 100 buzzes again, and going straight from 0 to 100 buzzes because the
    // values differ.
    var lastEdgeHapticVolume by remember { mutableStateOf<Int?>(null) }
    var sliderWidthPx by remember { mutableIntStateOf(0) }
    // The state object is kept as well as delegated, because the draw call below receives the
    // MutableIntState itself rather than a plain Int.
    val trackWidthState = remember { mutableIntStateOf(0) }
    var trackWidthPx by trackWidthState
    val density = LocalDensity.current
    val activeTrackColor = volumeActiveTrack
    val inactiveTrackColor = volumeInactiveTrack
    val thumbColor = textLight
    val labelColor = textDark
    val currentValueColor = volumeCurrentValueText
    val thumbSizeDp = 24.dp

    // 左右两端（0/100）边界震动
    LaunchedEffect(volume) {
        if (volume == 0 || volume == 100) {
            if (lastEdgeHapticVolume != volume) {
                localHapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                lastEdgeHapticVolume = volume
            }
        } else if (lastEdgeHapticVolume != null) {
            lastEdgeHapticVolume = null
        }
    }

    Column(modifier = Modifier.fillMaxWidth().onSizeChanged { sliderWidthPx = it.width }) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(0.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(painterResource(R.drawable.ic_volume_down), contentDescription = null, modifier = Modifier.size(thumbSizeDp).alpha(0.6f), tint = textSecondary)
            Box(
                modifier = Modifier.weight(1f).height(56.dp).onSizeChanged { trackWidthPx = it.width }
                .pointerInput(Unit) {
                    // The same 12dp half-thumb inset is kept at both ends, so the thumb centre
                    // never leaves the track; range is at least 1 to avoid dividing by zero on a
                    // tiny box.
                    var thumbHalfWidth = 12.dp.toPx()
                    // Start and move share the mapping: with a 224px box and a 12px inset, the
                    // range is 200, so x = 112 gives 50, and x = 5 clamps to 12 and gives 0; toInt
                    // truncates, so 99.9% reports 99.
                    detectHorizontalDragGestures(
                        onDragStart = { startOffset -> onDragStateChange(true); val leftX = thumbHalfWidth; val rightX = (size.width - thumbHalfWidth).coerceAtLeast(leftX); val clampedX = startOffset.x.coerceIn(leftX, rightX); val range = (rightX - leftX).coerceAtLeast(1f); val newVol = (((clampedX - leftX) / range) * 100f).toInt().coerceIn(0, 100); onVolumeChange(newVol) },
                        onDragEnd = { onDragStateChange(false) }, onDragCancel = { onDragStateChange(false) },
                        onHorizontalDrag = { change, _ -> val x = change.position.x; val leftX = thumbHalfWidth; val rightX = (size.width - thumbHalfWidth).coerceAtLeast(leftX); val clampedX = x.coerceIn(leftX, rightX); val range = (rightX - leftX).coerceAtLeast(1f); val newVol = (((clampedX - leftX) / range) * 100f).toInt().coerceIn(0, 100); onVolumeChange(newVol) }
                    )
                }
            ) {
                // textColor takes the light thumb colour, and activeTrackAlt repeats the active
                // track colour.
                Canvas(modifier = Modifier.fillMaxSize()) { customVolumeSliderDraw(inactiveTrack = inactiveTrackColor, volume = volume, activeTrack = activeTrackColor, textColor = thumbColor, activeTrackAlt = activeTrackColor, trackWidth = trackWidthState, scope = this) }
            }
            Icon(painterResource(R.drawable.ic_volume_up), contentDescription = null, modifier = Modifier.size(thumbSizeDp).alpha(0.6f), tint = textSecondary)
        }
        // The labels are skipped until both widths are measured, since a zero width would place
        // them wrongly on the first frame.
        if (trackWidthPx > 0 && sliderWidthPx > 0) {
            Spacer(modifier = Modifier.height(4.dp))
            val thumbSizePx = with(density) { thumbSizeDp.toPx() }; val trackPaddingPx = with(density) { 12.dp.toPx() }
            // rightX is the usable track length after 12dp of padding on each side; at least 1 px.
            val rightX = (trackWidthPx - trackPaddingPx * 2f).coerceAtLeast(1f)
            val iconHalfPx = with(density) { 24.dp.toPx() / 2f }; val minBoundary = with(density) { 4.dp.toPx() }
            val maxX = maxOf(iconHalfPx, minBoundary + with(density) { 2.dp.toPx() }).coerceAtLeast(0f)
            // leftPx is where the track starts in the column: the 24dp left icon plus the 12dp
            // padding.
            val leftPx = thumbSizePx + trackPaddingPx; val rightPx = rightX + leftPx
            // Worked at density 1 with a 224px track: rightX = 200, leftPx = 36, rightPx = 236 and
            // maxX = 12, so volume 50 gives 100 + 36 - 12 = 124, inside the clamp [48, 224].
            val currentLabelX = ((volume / 100f) * rightX + leftPx - maxX).coerceIn(leftPx + maxX, rightPx - maxX)
            Box(modifier = Modifier.fillMaxWidth().heightIn(min = 16.dp)) {
                // The 0% label sits at the track start, shifted 12dp left.
                Text(text = stringResource(StringResources.COMMON_PERCENT_VALUE, 0), modifier = Modifier.offset(x = with(density) { (leftPx - 12.dp.toPx()).toDp() }, y = 0.dp), color = labelColor, fontSize = 12.sp)
                // The moving label shows only for 1 to 99, so it never doubles the fixed 0% or
                // 100% text; it is drawn 15dp left of the computed point.
                if (volume in 1..99) { Text(text = stringResource(StringResources.COMMON_PERCENT_VALUE, volume), modifier = Modifier.offset(x = with(density) { (currentLabelX - 15.dp.toPx()).toDp() }, y = 0.dp), color = currentValueColor, fontSize = 12.sp, fontWeight = FontWeight.Medium) }
                // The 100% label is pulled 18dp left of the track end.
                Text(text = stringResource(StringResources.COMMON_PERCENT_VALUE, 100), modifier = Modifier.offset(x = with(density) { (rightPx - 18.dp.toPx()).toDp() }, y = 0.dp), color = labelColor, fontSize = 12.sp)
            }
        }
    }
}
