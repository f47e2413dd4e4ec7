/*
 * Sends the pending language tag to the user settings API. On success it commits the returned tag,
 * syncs the pending value and closes the sheet. On failure it shows a toast and keeps the sheet
 * open with the pending choice.
 */
package com.lanroza.link.ui.screens.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lanroza.link.auth.LanroZaUserApi
import com.lanroza.link.ui.utils.AppLanguageManager

internal suspend fun saveLanguageSelection(
    context: Context,
    tempSelectedLanguageId: MutableState<String>,
    selectedLanguageId: MutableState<String>,
    showLanguageSheet: MutableState<Boolean>,
    saveFailedMessage: String
) {
    runCatching {
        LanroZaUserApi.updateAppSettings(context = context, languageTag = tempSelectedLanguageId.value)
    }.onSuccess { updated ->
        selectedLanguageId.value = updated.languageTag.ifBlank {
            // A blank tag in the response falls back to the language currently applied on the
            // device.
            AppLanguageManager.getCurrentLanguageTag(context)
        }
        // Realigning the pending value means a reopened sheet starts from the saved language.
        tempSelectedLanguageId.value = selectedLanguageId.value
        showLanguageSheet.value = false
    }.onFailure { error ->
        Toast.makeText(context, error.message ?: saveFailedMessage, Toast.LENGTH_SHORT).show()
    }
}
