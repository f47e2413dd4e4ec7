/*
 * Saves the pending region through the user settings API, then commits it and closes the sheet.
 * Errors only show a toast and keep the sheet open.
 */
package com.lanroza.link.ui.screens.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lanroza.link.auth.LanroZaUserApi

internal suspend fun saveRegionSelection(
    context: Context,
    tempSelectedRegionId: MutableState<String>,
    selectedRegionId: MutableState<String>,
    showRegionSheet: MutableState<Boolean>,
    saveFailedMessage: String
) {
    runCatching {
        LanroZaUserApi.updateAppSettings(context = context, regionId = tempSelectedRegionId.value)
    }.onSuccess { updated ->
        selectedRegionId.value = updated.regionId
        // Both states take the server's returned regionId rather than the requested one. Unlike
        // language, there is no blank fallback.
        tempSelectedRegionId.value = updated.regionId
        showRegionSheet.value = false
    }.onFailure { error ->
        Toast.makeText(context, error.message ?: saveFailedMessage, Toast.LENGTH_SHORT).show()
    }
}
