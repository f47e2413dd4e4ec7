/*
 * Ends the server session, then clears the stored auth and refreshes the shared profile state,
 * resetting the app language when auth was cleared.
 */
package com.lanroza.link.ui.screens.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lanroza.link.auth.LanroZaSsoApi
import com.lanroza.link.ui.utils.AppLanguageManager
import com.lanroza.link.ui.utils.LocalProfile
import com.lanroza.link.ui.utils.ProfilePrefs

internal suspend fun performLogout(
    context: Context,
    accessToken: String,
    refreshToken: String,
    logoutFailedMessage: String,
    userUuid: String,
    localProfile: MutableState<LocalProfile>
) {
    try {
        LanroZaSsoApi.logout(accessToken, refreshToken)
    } catch (ignored: Throwable) {
        // A failed server logout only shows a toast, and the local cleanup below still runs.
        Toast.makeText(context, logoutFailedMessage, Toast.LENGTH_SHORT).show()
    }
    // Only clear the stored auth if it still belongs to the session being logged out.
    val updatedProfile = ProfilePrefs.clearAuthIf(context) {
        it.userUuid == userUuid && it.accessToken == accessToken && it.refreshToken == refreshToken
    }
    // When clearAuthIf returns null, the currently stored profile is loaded instead, so the state
    // still matches the prefs.
    localProfile.value = updatedProfile ?: ProfilePrefs.load(context)
    // The language is reset only when clearAuthIf returned a profile.
    if (updatedProfile != null) {
        AppLanguageManager.resetToSystem(context)
    }
}
