/*
 * Holds the app's Compose color palette in two forms. Brand, Material3 token and status colors are
 * plain `Color` constants, built once and identical in light and dark mode. All theme-aware tokens
 * are read-only composable getters that end in the private `adaptiveColor` helper. That helper
 * picks its dark or light argument by calling `isSystemInDarkTheme()` on every read, so these
 * getters can only be read during composition and follow the system setting, not whatever color
 * scheme a surrounding `MaterialTheme` was given. Tokens that delegate to other getters, such as
 * `DividerSubtle`, `IconMuted` and `VolumeValueText`, inherit that switching.
 */
package com.lanroza.link.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

// 品牌色
val PrimaryGold = Color(0xFF924C14)
val PrimaryGoldDark = Color(0xFF7A3F10)
val PrimaryBrown = Color(0xFF8B7355)
val SecondaryBeige = Color(0xFFE8DDD0)

// -----------------------------------------------------------------------------
// Material3 token
// -----------------------------------------------------------------------------

// Dark Theme
val Brown80 = Color(0xFF924C14)
/**
 * The dark tokens reuse the same brown and beige literals as the light tokens below and as
 * `PrimaryGold`/`SecondaryBeige`, so the two schemes differ only in their grey, surface and
 * background entries.
 */
val Beige80 = Color(0xFFE8DDD0)
val DarkGrey80 = Color(0xFF2C2C2C)
val DarkSurface = Color(0xFF1E1E1E)
val DarkBackground = Color(0xFF121212)

// Light Theme
val Brown40 = Color(0xFF924C14)
val Beige40 = Color(0xFFE8DDD0)
val LightGrey40 = Color(0xFFF5F5F5)
val LightSurface = Color(0xFFFFFFFF)
val LightBackground = Color(0xFFFAFAFA)

// -----------------------------------------------------------------------------
// 业务色值
// -----------------------------------------------------------------------------

val TransparentColor = Color(0x00000000)

/**
 * This has the same value as `DarkBackground` but is a fixed constant, so it stays dark in light
 * mode too, unlike the adaptive backgrounds further down.
 */
val BackgroundDark = Color(0xFF121212)

// 文字色值
val TextLight = Color(0xFFFFFFFF)

// 状态色值
val SuccessGreen = Color(0xFF4CAF50)
val ErrorRed = Color(0xFFF44336)
val WarningOrange = Color(0xFFFF9800)
val InfoBlue = Color(0xFF2196F3)
val HighlightOrange = Color(0xFFEF6C2F)
/**
 * This repeats the `PrimaryGold` literal instead of referencing it, so changing the brand color
 * does not move this divider color.
 */
val DividerGold = Color(0xFF924C14)

// 带透明度的功能色值
val PrimaryGoldAlpha08 = PrimaryGold.copy(alpha = 0.08f)
/**
 * `copy` keeps `PrimaryGold`'s RGB and replaces only the alpha. For example, 0.08f gives an alpha
 * byte of about 20 out of 255, and 0.25f gives about 64.
 */
val PrimaryGoldAlpha25 = PrimaryGold.copy(alpha = 0.25f)
/**
 * This is an alias with full opacity, so borders always track the current `PrimaryGold` value.
 */
val PrimaryGoldBorder = PrimaryGold

// 延迟主题读取的 token —— 由适配了明暗主题的辅助函数提供
@Composable @ReadOnlyComposable
private fun adaptiveColor(light: Color, dark: Color): Color =
    if (isSystemInDarkTheme()) dark else light

val BackgroundWhite: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFFFFFFFF), Color(0xFF1F1F1F))

// 文字色值——
val TextDark: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFF1A1A1A), Color(0xFFF2F2F2))

// 文字色值——
val TextSecondary: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFF9E9E9E), Color(0xFFB8B8B8))

// 文字色值——
val TextTertiary: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFFBDBDBD), Color(0xFF8E8E8E))

// 文字色值——
val TextMuted: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFF8D8D8D), Color(0xFFA5A5A5))

// 文字色值——
val TextSubtle: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFF7A7A7A), Color(0xFFA0A0A0))

// 文字色值——
val TextMutedDark: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFF5B5B5B), Color(0xFF7A7A7A))

// 文字色值——
val TextNearBlack: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFF2B2B2B), Color(0xFFE5E5E5))

// 背景色值——
val BackgroundWarm: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFFF7F2ED), Color(0xFF121212))

// 背景色值——
val BackgroundWarmAlt: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFFFAF8F5), Color(0xFF171717))

// 背景色值——
val BackgroundLight: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFFF6F6F6), Color(0xFF1A1A1A))

// 背景色值——
val BackgroundLightAlt: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFFF9F7F3), Color(0xFF1D1D1D))

// 背景色值——
val BackgroundSheet: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFFFDF7F2), Color(0xFF1E1E1E))

// 背景色值——
val BackgroundOptionSelected: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFFFFF7F0), Color(0xFF2A211B))

// 背景色值——
val BackgroundOptionUnselected: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFFF7F7F7), Color(0xFF262626))

// 背景色值——
val BackgroundInput: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFFF4F4F4), Color(0xFF262626))

// 背景色值——
val BackgroundNotice: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFFFFF1E6), Color(0xFF3A2B20))

// 背景色值——
val BackgroundTag: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFFF3F1ED), Color(0xFF292929))

// 背景色值——
val BackgroundSoft: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFFF3E5DA), Color(0xFF3A2F27))

// 背景色值——
val BackgroundSoftAlt: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFFF6EEE6), Color(0xFF2E2925))

// 背景色值——
val BackgroundButtonDisabled: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFFF1F1F1), Color(0xFF303030))

// 背景色值——
val BackgroundButtonNeutral: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFFF3F3F3), Color(0xFF2A2A2A))

// 背景色值——
val BackgroundButtonLight: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFFEDEDED), Color(0xFF333333))

// 背景色值——
val BackgroundChip: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFFFAFAFA), Color(0xFF2B2B2B))

// 分隔色
val DividerLight: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFFE0E0E0), Color(0xFF3C3C3C))

// 分隔色——次要文字色的 35% 透明度
val DividerSubtle: Color @Composable @ReadOnlyComposable get() = TextSecondary.copy(alpha = 0.35f)

// 图标色
val IconMuted: Color @Composable @ReadOnlyComposable get() = TextSecondary
/**
 * This delegates to `TextTertiary`, so retuning that text color also changes neutral icons in both
 * modes.
 */
val IconNeutral: Color @Composable @ReadOnlyComposable get() = TextTertiary
/**
 * Unlike the other icon colors this is fixed, and it repeats the `HighlightOrange` literal rather
 * than referencing it.
 */
val IconNotice: Color = Color(0xFFEF6C2F)

// 音效模式标签渐变色
val EqModeTagStart: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFF2B253B), Color(0xFF3B334D))
/**
 * The start and end stops switch independently, but within one composition both read the same
 * system setting, so a gradient never mixes light and dark stops.
 */
val EqModeTagEnd: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFF423753), Color(0xFF544767))

// 音效重置按钮
val EqResetButton: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFF2A2A2A), Color(0xFF3B3B3B))

// 音效原始数据点标记
val EqOriginalDot: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFFCFB6A4), Color(0xFF8F7664))

// 音效进度条
val EqProgressTrack: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFFE9DFD6), Color(0xFF564A41))
val EqProgressBackground: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFFF4EDE6), Color(0xFF2C241E))

// 开关关闭态轨道
val SwitchUncheckedTrack: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFFE0E0E0), Color(0xFF4A4A4A))

// 滑块未激活轨道
val SliderInactiveTrack: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFFF1E6DB), Color(0xFF53463C))

// 音量条未激活轨道
val VolumeInactiveTrack: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFFE4D4C5), Color(0xFF665545))

// 音量主色
val VolumeActiveTrack = Color(0xFFA15E2C)
/**
 * This uses the same light and dark literals as `VolumeInactiveTrack` but copies them, so the dot,
 * the thumb outer ring and the inactive track must be edited together to stay matched.
 */
val VolumeDot: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFFE4D4C5), Color(0xFF665545))
/**
 * This is fixed and equal to `VolumeActiveTrack`, so the thumb center matches the active track in
 * both modes.
 */
val VolumeThumbInner = Color(0xFFA15E2C)
val VolumeThumbOuter: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFFE4D4C5), Color(0xFF665545))
/**
 * The current-value text and the warning text share one fixed orange that does not switch with the
 * theme.
 */
val VolumeCurrentValueText = Color(0xFFD47C35)
val VolumeWarningText = Color(0xFFD47C35)
/**
 * Only the muted warning variant adapts, by delegating to `TextSecondary`.
 */
val VolumeWarningTextMuted: Color @Composable @ReadOnlyComposable get() = TextSecondary
/**
 * This delegates to `TextDark`, so the value text flips to a light grey in dark mode.
 */
val VolumeValueText: Color @Composable @ReadOnlyComposable get() = TextDark

// 高亮色
val HighlightTan: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFFC7A38B), Color(0xFF8D6D56))
/**
 * This is another copy of the volume warning orange and stays fixed, whereas `HighlightTan` above
 * switches with the theme.
 */
val VolumeWarningHighlight = Color(0xFFD47C35)

// 未激活轨道
val TrackInactive: Color @Composable @ReadOnlyComposable get() = adaptiveColor(Color(0xFFEFE6E0), Color(0xFF56493E))
