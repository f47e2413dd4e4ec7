/*
 * Reads a connected USB device's identity and SPV runtime settings into a snapshot, then writes
 * back any cached settings that differ from it. loadDeviceRuntimeSnapshot works on the IO
 * dispatcher, looks up the catalog product by model name, and reads each SPV setting on its own,
 * so one failed read leaves only that field null. reapplyCachedRuntimeSettingsIfNeeded finds the
 * cached settings by the snapshot's cache key, compares them with the snapshot, and writes only
 * the values that differ. The snapshot must be taken first, since the re-apply relies on its
 * values.
 */
package com.lanroza.link.ui.screens.devices

import android.content.Context
import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.network.LanroZaCatalogApi
import com.lanroza.link.ui.utils.CachedDeviceRuntimeSettings
import com.lanroza.link.ui.utils.readCachedDeviceRuntimeSettings
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadDeviceRuntimeSnapshot(
    communication: UsbCommunication
): DeviceRuntimeSnapshot? = withContext(Dispatchers.IO) {
    // Any exception here makes the whole snapshot null, including a null cache key hitting the !!
    // below.
    runCatching {
        val model = communication.productName?.takeIf { it.isNotBlank() }
        val product = model?.let {
            // A failed catalog lookup leaves product null, so the name falls back to the raw model
            // string.
            runCatching { LanroZaCatalogApi.findProductByModel(it) }.getOrNull()
        }
        // For a non-SPV device every SPV field is null, and the scene mode is resolved from a null
        // PEQ.
        val isSpv = communication.isSpvConnected
        DeviceRuntimeSnapshot(
            product?.name?.takeIf { it.isNotBlank() } ?: model,
            communication.getCurrentDeviceCacheKey()!!.takeIf { it.isNotBlank() },
            product?.bannerImageUrl()?.takeIf { it.isNotBlank() },
            if (isSpv) runCatching { communication.isSpvLedEnabled }.getOrNull() else null,
            if (isSpv) runCatching { communication.getSpvPresetDacGain() }.getOrNull() else null,
            if (isSpv) runCatching { communication.getSpvAdcGain() }.getOrNull() else null,
            if (isSpv) runCatching { communication.getSpvCs43131WorkingMode() }.getOrNull() else null,
            if (isSpv) runCatching { communication.getSpvCs43131FilterType() }.getOrNull() else null,
            resolveSceneModeFromPeq(
                if (isSpv) runCatching { communication.getSpvPeq() }.getOrNull() else null
            )
        )
    }.getOrNull()
}

// Returns the cached settings when the connected device is an SPV and the
// re-apply ran without error; otherwise null.
private suspend fun reapplyCachedRuntimeSettingsIfNeeded(
    context: Context,
    communication: UsbCommunication,
    snapshot: DeviceRuntimeSnapshot
): CachedDeviceRuntimeSettings? {
    // With no cache key or no cached entry, it returns null without touching the device.
    val cacheKey = snapshot.cacheKey ?: return null
    val cached = readCachedDeviceRuntimeSettings(context, cacheKey) ?: return null
    val settingsChanged = withContext(Dispatchers.IO) {
        runCatching {
            if (!communication.isSpvConnected) {
                return@runCatching false
            }

            var changed = false

            cached.ledEnabled?.let { cachedLedEnabled ->
                val cachedLedFlag = if (cachedLedEnabled) 1 else 0
                // A write happens only when the snapshot read succeeded and differs. For example,
                // cached true with snapshot false calls spvLedSwitch(1), while a null snapshot
                // value skips the write.
                if (snapshot.ledEnabled != null && snapshot.ledEnabled != (cachedLedFlag != 0)) {
                    communication.spvLedSwitch(cachedLedFlag)
                    changed = true
                }
            }

            cached.presetDacGain?.let { cachedPresetDacGain ->
                if (snapshot.presetDacGain != null && snapshot.presetDacGain != cachedPresetDacGain) {
                    communication.setSpvPresetDacGain(cachedPresetDacGain)
                    changed = true
                }
            }

            cached.adcGain?.let { cachedAdcGain ->
                val snapshotAdcGain = snapshot.adcGain
                // Gains within 0.05 count as equal. A snapshot of 3.02 against a cached 3.0
                // differs by 0.02, so there is no write, while 3.1 differs by 0.1 and is
                // rewritten.
                if (snapshotAdcGain != null && abs(snapshotAdcGain - cachedAdcGain) > 0.05) {
                    communication.setSpvAdcGain(cachedAdcGain)
                    changed = true
                }
            }

            cached.cs43131WorkingMode?.let { cachedCs43131Mode ->
                if (snapshot.cs43131WorkingMode != null && snapshot.cs43131WorkingMode != cachedCs43131Mode) {
                    communication.setSpvCs43131WorkingMode(cachedCs43131Mode)
                    changed = true
                }
            }

            cached.cs43131FilterType?.let { cachedCs43131Filter ->
                if (snapshot.cs43131FilterType != null && snapshot.cs43131FilterType != cachedCs43131Filter) {
                    communication.switchSpvCs43131Filter(cachedCs43131Filter)
                    changed = true
                }
            }

            // Saves to flash at most once, after all writes.
            if (changed) {
                communication.saveSpvDacAdcToFlash()
            }
            // Returns true even when nothing changed, so the caller gets the cached settings for
            // any SPV device that raised no exception.
            true
        }.getOrDefault(false)
    }
    return cached.takeIf { settingsChanged }
}
