package com.lanroza.link.auth

/**
 * The cloud preference of one device: its custom name and the selected EQ (null when none).
 */
data class LanroZaDevicePreference(
    val deviceKey: String,
    val customName: String?,
    val selectedEq: Int?,
)
