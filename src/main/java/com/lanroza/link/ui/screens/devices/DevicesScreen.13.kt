/*
 * Renders a horizontal preset picker: labels sit above a tick ruler, and the item under a fixed
 * centre marker is the live choice. Two formulas link scroll offset and item index: nearestIndex
 * maps an offset to the item nearest the viewport centre, and index * itemPx + sidePaddingPx +
 * itemPx/2 - maxWidth/2 gives the offset that centres an index. Four coroutines share one
 * ScrollState. They snap the scroll when it stops, consult the selection gate on scroll-state
 * changes, follow outside changes to selected, and report the centred item through onSelect. The
 * remembered ScenePresetSelectionGate is updated and checked in between these steps.
 */
package com.lanroza.link.ui.screens.devices

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Color.Companion.White
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanroza.link.ui.theme.backgroundWhite
import com.lanroza.link.ui.theme.primaryGold
import com.lanroza.link.ui.theme.textSecondary
import com.lanroza.link.ui.theme.transparentColor
import kotlinx.coroutines.flow.collectLatest
import kotlin.math.roundToInt

// Scrollable gear-style preset selector: centres the selected label, keeps the scroll in
// step with the selection, and draws the ruler, the edge fades and the centre indicator.
@Composable
private fun ScenePresetGearSelector(
    items: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit
) {
    val itemWidth = 86.dp
    val fadeWidth = 56.dp
    // The accent is packed once into a Long so the ruler lambda can rebuild the Color for each
    // line it draws.
    val tint = polarBearAccent.toArgb().toLong()
    val feedback = LocalHapticFeedback.current
    val density = LocalDensity.current
    // rememberUpdatedState lets the long-lived coroutines below read the latest selected value and
    // callback without being restarted when they change.
    val selectedState = rememberUpdatedState(selected)
    val labelState = rememberUpdatedState(onSelect)

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .background(White, ScenePresetGearShape)
            .padding(vertical = 8.dp)
    ) {
        val maxWidthPx = constraints.maxWidth.toFloat()
        val itemPx = with(density) { itemWidth.toPx() }
        val halfWidthPx = maxWidthPx / 2f
        val halfItemPx = itemPx / 2f
        // Blank space on each side lets the first and last item reach the centre. For example, a
        // 720 px viewport and a 172 px item give 360 - 86 = 274 px. A viewport narrower than one
        // item clamps this to 0.
        val sidePaddingPx = (halfWidthPx - halfItemPx).coerceAtLeast(0f)
        val sidePadding = with(density) { sidePaddingPx.toDp() }
        // This is -1 when selected is not in items. The initial offset below coerces it to 0, so
        // the strip then opens on the first item.
        val selectedIndex = items.indexOfFirst { it.first == selected }
        val scrollState = rememberScrollState(
            (selectedIndex.coerceAtLeast(0) * itemPx + sidePaddingPx + halfItemPx - halfWidthPx)
                .roundToInt()
                .coerceAtLeast(0)
        )

        // Index of the item whose centre lies nearest to the viewport centre at the given scroll offset.
        fun nearestIndex(scrollValue: Int): Int {
            // An empty list or zero-width item yields 0. Callers look this up with getOrNull, so 0
            // on an empty list publishes nothing.
            if (items.isEmpty() || itemPx <= 0f) return 0
            val centerXInContent = scrollValue + maxWidthPx / 2f
            val relativeCenterX = centerXInContent - sidePaddingPx - itemPx / 2f
            // With 274 px padding and 172 px items in a 720 px viewport, offset 344 puts the
            // centre at 704. 704 - 274 - 86 = 344, and 344 / 172 gives index 2. Offset 430 gives
            // 2.5, which rounds to 3. The result is clamped to a valid index.
            return (relativeCenterX / itemPx).roundToInt().coerceIn(0, items.lastIndex)
        }

        // derivedStateOf recomposes the labels only when the centred index changes, not on every
        // scrolled pixel.
        val selectedVisibleIndex by remember {
            derivedStateOf { nearestIndex(scrollState.value) }
        }
        // The gate is created once per scroll state and seeded with the index centred at that
        // moment. Later collectors feed it scroll-state changes and published selections.
        val selectionGate = remember(scrollState) {
            ScenePresetSelectionGate(selectedVisibleIndex)
        }

        // Snaps the nearest item to the centre once scrolling stops.
        LaunchedEffect(scrollState) {
            snapshotFlow { scrollState.isScrollInProgress }
                .collectLatest { isScrolling ->
                    if (isScrolling) return@collectLatest
                    val index = nearestIndex(scrollState.value)
                    val target = (index * itemPx + sidePaddingPx + itemPx / 2f - maxWidthPx / 2f)
                        .roundToInt()
                        .coerceAtLeast(0)
                    // The haptic tick fires only when the strip actually had to move. The gate is
                    // told the scroll completed either way.
                    if (scrollState.value != target) {
                        scrollState.animateScrollTo(target)
                        feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    }
                    selectionGate.onScrollCompleted()
                }
        }

        LaunchedEffect(scrollState.interactionSource) {
            snapshotFlow { scrollState.isScrollInProgress }
                .collectLatest { isScrolling ->
                    if (selectionGate.onScrollStateChanged(isScrolling)) {
                        scrollState.animateScrollTo(selectionGate.lockedScrollValue)
                    }
                }
        }

        LaunchedEffect(selected, maxWidthPx, itemPx) {
            val targetIndex = items.indexOfFirst { it.first == selected }
            // Selections missing from items are ignored. So are changes that arrive during a user
            // scroll, so an outside update never fights the finger.
            if (targetIndex < 0 || scrollState.isScrollInProgress) return@LaunchedEffect
            val target = (targetIndex * itemPx + sidePaddingPx + itemPx / 2f - maxWidthPx / 2f)
                .roundToInt()
                .coerceAtLeast(0)
            if (scrollState.value != target) {
                scrollState.animateScrollTo(target)
            }
        }

        // Publishes as soon as a different item crosses the centre, not only after snapping.
        // Keeping the snap in a separate collector lets the label update live during a drag.
        LaunchedEffect(scrollState) {
            snapshotFlow { nearestIndex(scrollState.value) }
                .collectLatest { index ->
                    val nextSelected = items.getOrNull(index)?.first ?: return@collectLatest
                    // Nothing is reported when the item already matches selected, which avoids
                    // echoing back a value that came from outside. The gate can also veto the
                    // report.
                    if (selectedState.value != nextSelected && selectionGate.shouldPublishSelection(nextSelected)) {
                        selectionGate.onSelectionPublished(nextSelected)
                        feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        labelState.value(nextSelected)
                    }
                }
        }

        val rowHeight = 42.dp
        val rulerHeight = 44.dp
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(rowHeight + rulerHeight)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(scrollState)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(rowHeight),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The leading and trailing spacers are the side padding computed above.
                    // Without them, the centring formula would give negative offsets for the edge
                    // items.
                    Spacer(modifier = Modifier.width(sidePadding))
                    items.forEachIndexed { index, (_, label) ->
                        val active = index == selectedVisibleIndex
                        Box(
                            modifier = Modifier.width(itemWidth),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = label,
                                color = if (active) primaryGold else textSecondary,
                                fontSize = 18.sp,
                                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal
                            )
                        }
                    }
                    Spacer(modifier = Modifier.width(sidePadding))
                }
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(rulerHeight)
                ) {
                    val itemW = itemPx
                    val start = sidePaddingPx
                    val midY = size.height / 2f
                    // Each item spans eight tick intervals, so n items draw 8n + 1 ticks. Every
                    // eighth tick is major and lands on an item boundary, while the tick at index
                    // 8k + 4 lies under item k's centre.
                    repeat((items.size * 8) + 1) { index ->
                        val x = start + (itemW / 8f) * index
                        val major = index % 8 == 0
                        drawLine(
                            color = Color(tint).copy(alpha = if (major) 0.62f else 0.26f),
                            start = Offset(x, midY - if (major) 14f else 7f),
                            end = Offset(x, midY + if (major) 14f else 7f),
                            strokeWidth = if (major) 3.4f else 1.6f,
                            cap = StrokeCap.Round
                        )
                    }
                    // One faint dot marks each item boundary, including both outer edges, hence n
                    // + 1 dots.
                    repeat(items.size + 1) { index ->
                        drawCircle(
                            color = Color(tint).copy(alpha = 0.20f),
                            radius = 8f,
                            center = Offset(start + itemW * index, midY)
                        )
                    }
                }
            }
            // Drawn after the scroll column, so these gradients cover the strip ends and fade
            // labels into the background colour.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxHeight()
                    .width(fadeWidth)
                    .background(
                        brush = Brush.horizontalGradient(
                            colors = listOf(
                                backgroundWhite,
                                transparentColor
                            )
                        )
                    )
            )
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .width(fadeWidth)
                    .background(
                        brush = Brush.horizontalGradient(
                            colors = listOf(
                                transparentColor,
                                backgroundWhite
                            )
                        )
                    )
            )
            // This canvas is outside the scroll column, so the marker stays fixed at the viewport
            // centre while content moves under it.
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
            ) {
                val x = size.width / 2f
                val indicatorWidth = 4.dp.toPx()
                val indicatorHeight = 26.dp.toPx()
                // The marker is centred vertically within the ruler band below the label row: 42
                // dp + (44 dp - 26 dp) / 2 = 51 dp from the top.
                val indicatorY = with(density) { rowHeight.toPx() } +
                    ((with(density) { rulerHeight.toPx() } - indicatorHeight) / 2f)
                drawRoundRect(
                    color = primaryGold,
                    topLeft = Offset(x - indicatorWidth / 2f, indicatorY),
                    size = Size(indicatorWidth, indicatorHeight),
                    cornerRadius = CornerRadius(indicatorWidth / 2f, indicatorWidth / 2f)
                )
            }
        }
    }
}

/**
 * The path fills the full bounds, so the white background behind the selector has square corners.
 */
private val ScenePresetGearShape: Shape = GenericShape { size, _ -> addRect(Rect(0f, 0f, size.width, size.height)) }
