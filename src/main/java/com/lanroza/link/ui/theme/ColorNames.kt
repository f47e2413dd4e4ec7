/*
 * Provides lowercase aliases for theme colours in two forms. Plain vals are initialized once from
 * their PascalCase counterparts and can be read anywhere. Getters marked @Composable and
 * @ReadOnlyComposable look up their value on each read and can be used only from composable code.
 */
package com.lanroza.link.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

// 界面文件按小写名称引用的色值，各自对应 Color.kt 中同名的 PascalCase 色值。
val primaryGold = PrimaryGold
val textLight = TextLight
val transparentColor = TransparentColor
val volumeActiveTrack = VolumeActiveTrack
val volumeCurrentValueText = VolumeCurrentValueText
val volumeWarningText = VolumeWarningText

/**
 * From here on, each alias is a composable getter, so reading it outside a composable function
 * does not compile.
 */
val backgroundWhite: Color @Composable @ReadOnlyComposable get() = BackgroundWhite
val textDark: Color @Composable @ReadOnlyComposable get() = TextDark
val textSecondary: Color @Composable @ReadOnlyComposable get() = TextSecondary
val textTertiary: Color @Composable @ReadOnlyComposable get() = TextTertiary
val backgroundWarm: Color @Composable @ReadOnlyComposable get() = BackgroundWarm
val backgroundSoft: Color @Composable @ReadOnlyComposable get() = BackgroundSoft
val backgroundLight: Color @Composable @ReadOnlyComposable get() = BackgroundLight
val backgroundChip: Color @Composable @ReadOnlyComposable get() = BackgroundChip
val backgroundButtonNeutral: Color @Composable @ReadOnlyComposable get() = BackgroundButtonNeutral
val backgroundOptionSelected: Color @Composable @ReadOnlyComposable get() = BackgroundOptionSelected
val backgroundOptionUnselected: Color @Composable @ReadOnlyComposable get() = BackgroundOptionUnselected
val trackInactive: Color @Composable @ReadOnlyComposable get() = TrackInactive
val volumeInactiveTrack: Color @Composable @ReadOnlyComposable get() = VolumeInactiveTrack
