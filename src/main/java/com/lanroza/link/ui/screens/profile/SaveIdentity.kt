package com.lanroza.link.ui.screens.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lanroza.link.auth.LanroZaUserApi
import com.lanroza.link.ui.utils.LocalProfile

/**
 * Updates the identity on the server; the profile and sheet change only after the call returns, so
 * a failure leaves both untouched.
 */
internal suspend fun saveIdentity(
    context: Context,
    selected: String,
    profile: MutableState<LocalProfile>,
    showIdentitySheet: MutableState<Boolean>,
    saveFailedMessage: String
) {
    try {
        val updated = LanroZaUserApi.updateIdentity(context, selected)
        setProfileState(profile, updated)
        setShowIdentitySheet(showIdentitySheet, false)
    } catch (throwable: Throwable) {
        // Uses the exception's message if present, otherwise the supplied fallback.
        Toast.makeText(
            context,
            throwable.message ?: saveFailedMessage,
            Toast.LENGTH_SHORT
        ).show()
    }
}
