package com.lanroza.link.ui.utils

/**
 * Snapshot of device runtime settings.
 */
data class CachedDeviceRuntimeSettings(
    val ledEnabled: Boolean?,
    val presetDacGain: Int?,
    val adcGain: Double?,
    val cs43131WorkingMode: Int?,
    val cs43131FilterType: Int?
)
