/*
 * Bundles a device's product details and settings into one immutable value; every field is
 * nullable, and the data class provides equals, copy and toString.
 */
package com.lanroza.link.ui.screens.devices

internal data class DeviceRuntimeSnapshot(
    val productName: String?,
    val cacheKey: String?,
    val bannerImageUrl: String?,
    val ledEnabled: Boolean?,
    val presetDacGain: Int?,
    val adcGain: Double?,
    val cs43131WorkingMode: Int?,
    val cs43131FilterType: Int?,
    val sceneMode: String?
)
