/*
 * Builds the scene preset card for the device screen: a white rounded card with a localized title
 * above a preset selector. ScenePresetCard passes the selected mode and change callback straight
 * down to ScenePresetGearSelector. That selector collects the density, haptic feedback, preset
 * labels and fixed sizes, then hands them all to its content composable inside a full-width
 * BoxWithConstraints. Small private helpers supply a centered button label and haptic pulses.
 */
package com.lanroza.link.ui.screens.devices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.BackgroundWhite
import com.lanroza.link.ui.theme.DividerSubtle
import com.lanroza.link.ui.theme.TextDark
import com.lanroza.link.ui.theme.TextLight
import com.lanroza.link.ui.theme.TextSecondary

/**
 * Private extension on ColumnScope, so it can only be called from inside a Column. The Box fills
 * the whole parent so the label sits centered in it. Color follows enabled: TextLight when true,
 * TextSecondary when false.
 */
@Composable
private fun ColumnScope.GainButtonLabel(
    enabled: Boolean,
    text: String
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            fontSize = 14.sp,
            color = if (enabled) TextLight else TextSecondary,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * 场景预设卡片 - 白色背景卡片，包含场景预设标题和档位选择器
 * @param selectedMode 当前选中的预设
 * @param onModeChange 预设变更回调
 */
@Composable
fun ScenePresetCard(
    selectedMode: String,
    onModeChange: (String) -> Unit,
    cardCornerRadius: Dp
) {
    // The card always fills the available width. The corner radius comes from the caller, while
    // the background is fixed to BackgroundWhite.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(cardCornerRadius),
        colors = CardDefaults.cardColors(
            containerColor = BackgroundWhite
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text =stringResource(StringResources.DEVICE_DETAIL_SCENE_PRESET),
                fontSize = 16.sp,
                color = TextDark,
                fontWeight = FontWeight.Medium
            )
            // A 12dp gap separates the title from the selector below it.
            Spacer(modifier = Modifier.height(12.dp))
            ScenePresetGearSelector(
                selectedMode = selectedMode,
                onModeChange = onModeChange
            )
        }
    }
}
/**
 * 场景预设档位选择器
 */
@Composable
fun ScenePresetGearSelector(
    selectedMode: String,
    onModeChange: (String) -> Unit
) {
    val density = LocalDensity.current
    val hapticFeedback = LocalHapticFeedback.current
    val defaultBorderColor = DividerSubtle
    val onSelectedChangeState = rememberUpdatedState(onModeChange) // 使用rememberUpdatedState确保正确捕获
    // The selection is passed on both as the plain selectedMode value and as this updated state.
    // Code that keeps the state across recompositions then reads the latest selection, not the one
    // captured at first composition.
    val selectedState = rememberUpdatedState(selectedMode)



    // Each entry pairs a fixed string key with a label looked up through stringResource. The list
    // is rebuilt on every recomposition.
    val presets = listOf(
        "standard" to stringResource(StringResources.DEVICE_DETAIL_STANDARD_MODE),
        "bass" to stringResource(StringResources.DEVICE_DETAIL_BASS_BOOST),
        "super_bass" to stringResource(StringResources.DEVICE_DETAIL_SUPER_BASS_BOOST),
        "spatial" to stringResource(StringResources.DEVICE_DETAIL_SPATIAL_ENHANCEMENT),
        "custom" to stringResource(StringResources.DEVICE_DETAIL_CUSTOM_EQ)
    )
    // 固定尺寸参数
    val fixedWidth = 140.dp
    // These sizes are constants and do not depend on the measured width.
    val fixedHeight = 36.dp

    // The BoxWithConstraints scope is passed as the final argument (this), so the content can read
    // the constraints measured here.
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth()
    ) {
        ScenePresetGearSelectorContent(density, presets, hapticFeedback, selectedMode, selectedState, onSelectedChangeState, fixedWidth, fixedHeight, defaultBorderColor, this)
    }
}
/**
 * Issues a LongPress haptic through the given feedback handler.
 */
private fun tickHaptic(hapticFeedback: HapticFeedback) {
    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
}

/**
 * Sends exactly the same LongPress feedback as tickHaptic; only the name differs.
 */
private fun settleHaptic(hapticFeedback: HapticFeedback) {
    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
}
