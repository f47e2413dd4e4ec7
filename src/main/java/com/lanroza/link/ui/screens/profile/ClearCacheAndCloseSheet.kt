/*
 * Clears app data while a busy flag is raised, refreshes the shown cache size when needed and
 * closes the confirmation sheet.
 */
package com.lanroza.link.ui.screens.profile

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun clearCacheAndCloseSheet(
    context: Context,
    isClearingCache: MutableState<Boolean>,
    cacheSizeText: MutableState<String>,
    showClearCacheConfirmSheet: MutableState<Boolean>
) {
    isClearingCache.value = true
    try {
        when (clearAllAppData(context)) {
            ClearDataResult.FallbackDone,
            ClearDataResult.Failed -> {
                cacheSizeText.value = getCacheSizeText(context)
            }
            // When the system was asked to clear data, the size text is left as is.
            ClearDataResult.SystemRequested -> Unit
        }
        showClearCacheConfirmSheet.value = false
    } finally {
        // Runs even if clearing throws, though the sheet then stays open.
        isClearingCache.value = false
    }
}
