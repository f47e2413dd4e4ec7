/*
 * Helpers for the devices screen that convert between scene modes and eight-band PEQ presets, step
 * through and label the CS43131 filter types, and check whether media is playing. The presets are
 * built once from one shared frequency list. applySceneModePeqPreset sends a preset to the device,
 * and resolveSceneModeFromPeq compares a device-reported PEQ map against the same presets,
 * returning "custom" when none matches. sceneModeToEqIndex and eqIndexToSceneMode translate
 * between mode strings and the indices 0 to 4.
 */
package com.lanroza.link.ui.screens.devices

import android.media.AudioManager
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import kotlin.math.abs

private const val SPV_PRESET_DAC_GAIN_HIGH = 0
private const val SPV_PRESET_DAC_GAIN_MIDDLE = 1
private const val SPV_PRESET_DAC_GAIN_LOW = 2
private const val SPV_CS43131_MODE_CLASS_H = 0
private const val SPV_CS43131_MODE_CLASS_AB = 1
private const val SPV_CS43131_FILTER_MIN = 1
private const val SPV_CS43131_FILTER_MAX = 5
private const val SPV_CS43131_FILTER_FAST_LL = 1
private const val SPV_CS43131_FILTER_FAST_PC = 2
private const val SPV_CS43131_FILTER_SLOW_LL = 3
private const val SPV_CS43131_FILTER_SLOW_PC = 4
private const val SPV_CS43131_FILTER_NON_OS = 5
private val DeviceBannerEdgeFeather = 34.dp
private val DeviceBannerEdgeBlurRadius = 18.dp
/**
 * Band centres in Hz shared by every preset, so each preset has exactly one band per entry here.
 */
private val scenePresetFrequencies = intArrayOf(31, 62, 125, 250, 500, 1000, 2000, 4000)
private val defaultScenePeqPreset = buildScenePreset(doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0))
private val sceneModePeqPresetMap = mapOf(
    "standard" to defaultScenePeqPreset,
    "bass" to buildScenePreset(doubleArrayOf(2.0, 1.6, 1.2, 0.6, 0.2, 0.0, -0.2, -0.4)),
    "super_bass" to buildScenePreset(doubleArrayOf(3.5, 2.8, 2.0, 1.0, 0.4, 0.0, -0.4, -0.8)),
    "spatial" to buildScenePreset(doubleArrayOf(-0.4, 0.0, 0.4, 0.8, 1.2, 1.6, 2.0, 2.2))
)

/**
 * This is the inverse of sceneModeToEqIndex for 0 to 4. Any other index returns the caller's
 * fallback, whereas sceneModeToEqIndex maps any unknown mode to 0.
 */
private fun eqIndexToSceneMode(index: Int, fallback: String): String = when (index) {
    0 -> "standard"
    1 -> "bass"
    2 -> "super_bass"
    3 -> "spatial"
    4 -> "custom"
    else -> fallback
}

internal fun sceneModeToEqIndex(mode: String): Int = when (mode) {
    "bass" -> 1
    "super_bass" -> 2
    "spatial" -> 3
    "custom" -> 4
    else -> 0
}

private fun buildScenePreset(gains: DoubleArray): List<ScenePeqParam> {
    // A missing gain becomes 0.0, so a short gains array still yields eight bands, and extra gains
    // are ignored.
    return scenePresetFrequencies.mapIndexed { index, freq ->
        ScenePeqParam(freq, gains.getOrElse(index) { 0.0 })
    }
}

private fun nextCs43131FilterType(filterType: Int): Int {
    // The value is coerced into range first and then wraps, so 5 gives 1 and 3 gives 4.
    val current = coerceCs43131FilterType(filterType)
    return if (current >= SPV_CS43131_FILTER_MAX) {
        SPV_CS43131_FILTER_MIN
    } else {
        current + 1
    }
}

/**
 * Any coerced value not matched below, FAST_LL included, gets the FAST_LL label.
 */
@Composable
private fun cs43131FilterLabel(filterType: Int): String = when (coerceCs43131FilterType(filterType)) {
    SPV_CS43131_FILTER_FAST_PC -> stringResource(StringResources.DEVICE_DETAIL_FILTER_FAST_PC)
    SPV_CS43131_FILTER_SLOW_LL -> stringResource(StringResources.DEVICE_DETAIL_FILTER_SLOW_LL)
    SPV_CS43131_FILTER_SLOW_PC -> stringResource(StringResources.DEVICE_DETAIL_FILTER_SLOW_PC)
    SPV_CS43131_FILTER_NON_OS -> stringResource(StringResources.DEVICE_DETAIL_FILTER_NON_OS)
    else -> stringResource(StringResources.DEVICE_DETAIL_FILTER_FAST_LL)
}

private fun resolveSceneModeFromPeq(peqValues: Map<String, Any>?): String? {
    // A missing or wrongly typed array makes the result null rather than "custom". A missing
    // offset counts as 0.0.
    val freqs = peqValues?.get("freqs") as? IntArray ?: return null
    val gains = peqValues["gains"] as? DoubleArray ?: return null
    val qs = peqValues["qs"] as? DoubleArray ?: return null
    val filterTypes = peqValues["filterTypes"] as? IntArray ?: return null
    val gainOffsetDb = peqValues["gainOffset"] as? Double ?: 0.0
    // Presets are always applied with a zero offset, so any larger offset can never match one.
    if (abs(gainOffsetDb) > 0.05) return "custom"

    // Each preset band must match within 1 Hz, 0.05 dB and 0.05 Q, with the same filter type.
    // Longer device arrays pass on their leading entries. mapOf keeps insertion order, so if
    // several presets match, "standard" wins first.
    return sceneModePeqPresetMap
        .filterValues { preset ->
            if (preset.size > freqs.size) return@filterValues false
            preset.indices.all { index ->
                abs(freqs[index] - preset[index].frequencyHz) <= 1 &&
                    abs(gains[index] - preset[index].gainDb) <= 0.05 &&
                    abs(qs[index] - preset[index].q) <= 0.05 &&
                    filterTypes[index] == preset[index].filterType
            }
        }
        .keys
        .firstOrNull() ?: "custom"
}

internal fun applySceneModePeqPreset(usbCommunication: UsbCommunication, mode: String?) {
    // A null or unknown mode falls back to the flat "standard" preset, sent as bands 0 to 7.
    val preset = sceneModePeqPresetMap[mode] ?: defaultScenePeqPreset
    usbCommunication.applySpvPeqProfile(
        peqIndices = IntArray(preset.size) { it },
        frequencies = IntArray(preset.size) { preset[it].frequencyHz },
        gains = DoubleArray(preset.size) { preset[it].gainDb },
        qs = DoubleArray(preset.size) { preset[it].q },
        filterTypes = IntArray(preset.size) { preset[it].filterType },
        gainOffsetDb = 0.0
    )
    // 场景配置属于整体预设语义，不补发 SET_GAIN_OFFSET，增益偏移固定为 0。
}

private fun querySystemMediaPlaybackState(audioManager: AudioManager): Boolean {
    // A failure while reading playback configurations counts as false rather than propagating, so
    // the isMusicActive check still decides the result.
    val reportedByPlaybackConfigurations = runCatching {
        audioManager.activePlaybackConfigurations.any { config ->
            isMediaPlaybackUsage(config.audioAttributes.usage)
        }
    }.getOrDefault(false)
    if (reportedByPlaybackConfigurations) {
        return true
    }
    return audioManager.isMusicActive
}
