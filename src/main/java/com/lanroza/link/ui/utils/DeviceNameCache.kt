/*
 * Keeps device names and selected EQ indexes in in-memory maps, so values last only as long as the
 * process. Each entry is keyed by a prefix plus the trimmed device key. A null or blank key makes
 * every read return null and every write do nothing. The overloads without a device key, and the
 * migration function, do nothing.
 */
package com.lanroza.link.ui.utils

import android.content.Context

private const val DEVICE_NAME_CACHE_KEY_PREFIX = "cached_device_name_"
private const val DEVICE_SELECTED_EQ_CACHE_KEY_PREFIX = "cached_selected_eq_"
private val deviceNameCache = mutableMapOf<String, String>()
private val selectedEqCache = mutableMapOf<String, Int>()

// Unscoped lookup: names are only cached per device, so there is never a result.
fun readCachedDeviceName(context: Context): String? = null

fun readCachedDeviceName(
    context: Context,
    deviceKey: String?
): String? {
    val key = buildScopedStorageKey(DEVICE_NAME_CACHE_KEY_PREFIX, deviceKey) ?: return null
    // A stored name that trims to empty is reported as absent.
    return deviceNameCache[key]?.trim()?.takeIf { it.isNotEmpty() }
}

fun cacheDeviceName(context: Context, name: String, deviceKey: String?) {
    val normalizedName = name.trim()
    // Blank names are never stored, so a blank name cannot overwrite a cached one.
    if (normalizedName.isEmpty()) return
    val key = buildScopedStorageKey(DEVICE_NAME_CACHE_KEY_PREFIX, deviceKey) ?: return
    deviceNameCache[key] = normalizedName
}

// Unscoped variant does nothing; names are only cached per device.
fun cacheDeviceName(context: Context, name: String) = Unit

fun readCachedSelectedEq(context: Context, deviceKey: String?): Int? {
    val key = buildScopedStorageKey(DEVICE_SELECTED_EQ_CACHE_KEY_PREFIX, deviceKey) ?: return null
    // Negative indexes are rejected on write and filtered on read, so null is the only "no
    // selection" value.
    return selectedEqCache[key]?.takeIf { it >= 0 }
}

fun cacheSelectedEq(context: Context, selectedEq: Int, deviceKey: String?) {
    if (selectedEq < 0) return
    val key = buildScopedStorageKey(DEVICE_SELECTED_EQ_CACHE_KEY_PREFIX, deviceKey) ?: return
    selectedEqCache[key] = selectedEq
}

/**
 * Does nothing, so calling it has no effect on either map.
 */
fun migrateLegacyCachedDeviceNameToDevice(context: Context, deviceKey: String?) = Unit

/**
 * For example, the prefix "cached_selected_eq_" with the key " usb1 " gives
 * "cached_selected_eq_usb1", and the key "  " gives null.
 */
private fun buildScopedStorageKey(
    prefix: String,
    deviceKey: String?
): String? {
    val scopedDeviceKey = deviceKey
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?: return null
    return "$prefix$scopedDeviceKey"
}
