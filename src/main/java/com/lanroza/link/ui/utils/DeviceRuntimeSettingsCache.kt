/*
 * Persists runtime settings for each device in the private SharedPreferences file
 * "device_runtime_settings", which lasts across app restarts. Each setting is stored under the
 * trimmed device key, a dot, and a field name. Settings are written one field at a time with
 * apply, which updates memory at once and saves to disk in the background.
 * readCachedDeviceRuntimeSettings gathers all five fields into one CachedDeviceRuntimeSettings. A
 * null or blank device key turns every call into a no-op or a null result.
 */
package com.lanroza.link.ui.utils

import android.content.Context
import android.content.SharedPreferences

private const val DEVICE_RUNTIME_PREFS = "device_runtime_settings"
private const val FIELD_LED_ENABLED = "led_enabled"
private const val FIELD_PRESET_DAC_GAIN = "preset_dac_gain"
private const val FIELD_ADC_GAIN = "adc_gain"
private const val FIELD_CS43131_WORKING_MODE = "cs43131_working_mode"
private const val FIELD_CS43131_FILTER_TYPE = "cs43131_filter_type"

fun readCachedDeviceRuntimeSettings(
    context: Context,
    deviceKey: String?
): CachedDeviceRuntimeSettings? {
    val key = normalizedDeviceKey(deviceKey) ?: return null
    val prefs = runtimePrefs(context)
    // Presence is checked field by field, because a device may have only some settings cached.
    val hasLed = prefs.contains(runtimeKey(key, FIELD_LED_ENABLED))
    val hasDacGain = prefs.contains(runtimeKey(key, FIELD_PRESET_DAC_GAIN))
    val hasAdcGain = prefs.contains(runtimeKey(key, FIELD_ADC_GAIN))
    val hasWorkingMode = prefs.contains(runtimeKey(key, FIELD_CS43131_WORKING_MODE))
    val hasFilterType = prefs.contains(runtimeKey(key, FIELD_CS43131_FILTER_TYPE))
    // Returns null when nothing at all is stored for the device, so callers can tell this apart
    // from a partly cached device.
    if (!hasLed && !hasDacGain && !hasAdcGain && !hasWorkingMode && !hasFilterType) return null

    // The default values passed to the getters are never used, because each getter runs only after
    // contains has returned true. Fields that are not stored stay null.
    return CachedDeviceRuntimeSettings(
        ledEnabled = if (hasLed) prefs.getBoolean(runtimeKey(key, FIELD_LED_ENABLED), false) else null,
        presetDacGain = if (hasDacGain) prefs.getInt(runtimeKey(key, FIELD_PRESET_DAC_GAIN), 0) else null,
        adcGain = if (hasAdcGain) prefs.getFloat(runtimeKey(key, FIELD_ADC_GAIN), 0f).toDouble() else null,
        cs43131WorkingMode = if (hasWorkingMode) prefs.getInt(runtimeKey(key, FIELD_CS43131_WORKING_MODE), 0) else null,
        cs43131FilterType = if (hasFilterType) prefs.getInt(runtimeKey(key, FIELD_CS43131_FILTER_TYPE), 0) else null
    )
}

fun cacheDeviceRuntimeLedEnabled(
    context: Context,
    deviceKey: String?,
    value: Boolean
) {
    // A null or blank key drops the write without an error. The same holds for every other setter.
    val key = normalizedDeviceKey(deviceKey) ?: return
    runtimePrefs(context)
        .edit()
        .putBoolean(runtimeKey(key, FIELD_LED_ENABLED), value)
        .apply()
}

fun cacheDeviceRuntimePresetDacGain(
    context: Context,
    deviceKey: String?,
    value: Int
) {
    val key = normalizedDeviceKey(deviceKey) ?: return
    runtimePrefs(context)
        .edit()
        .putInt(runtimeKey(key, FIELD_PRESET_DAC_GAIN), value)
        .apply()
}

// Stored as a float, so the cached value loses double precision.
fun cacheDeviceRuntimeAdcGain(
    context: Context,
    deviceKey: String?,
    value: Double
) {
    val key = normalizedDeviceKey(deviceKey) ?: return
    runtimePrefs(context)
        .edit()
        .putFloat(runtimeKey(key, FIELD_ADC_GAIN), value.toFloat())
        .apply()
}

fun cacheDeviceRuntimeCs43131WorkingMode(
    context: Context,
    deviceKey: String?,
    value: Int
) {
    val key = normalizedDeviceKey(deviceKey) ?: return
    runtimePrefs(context)
        .edit()
        .putInt(runtimeKey(key, FIELD_CS43131_WORKING_MODE), value)
        .apply()
}

fun cacheDeviceRuntimeCs43131FilterType(
    context: Context,
    deviceKey: String?,
    value: Int
) {
    val key = normalizedDeviceKey(deviceKey) ?: return
    runtimePrefs(context)
        .edit()
        .putInt(runtimeKey(key, FIELD_CS43131_FILTER_TYPE), value)
        .apply()
}

/**
 * Goes through the application context, so the preferences are not looked up through the caller's
 * activity or service.
 */
private fun runtimePrefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(DEVICE_RUNTIME_PREFS, Context.MODE_PRIVATE)

/**
 * For example, the key "dev1" with FIELD_ADC_GAIN gives "dev1.adc_gain".
 */
private fun runtimeKey(deviceKey: String, field: String): String = "$deviceKey.$field"

/**
 * Uses the same trim-and-reject-blank rule as the name cache, so " dev1 " and "dev1" share
 * entries.
 */
private fun normalizedDeviceKey(deviceKey: String?): String? =
    deviceKey
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
