/*
 * Sends the chosen salutation to the user API, then passes the returned profile to the callback
 * and closes the salutation sheet.
 */
package com.lanroza.link.ui.screens.profile

import android.content.Context
import android.widget.Toast
import com.lanroza.link.auth.LanroZaUserApi
import com.lanroza.link.ui.utils.LocalProfile

internal suspend fun saveSalutation(
    context: Context,
    selected: String,
    setProfileState: (LocalProfile) -> Unit,
    setShowSalutationSheet: (Boolean) -> Unit,
    saveFailedMessage: String
) {
    try {
        val updated = LanroZaUserApi.updateSalutation(context, selected)
        setProfileState(updated)
        setShowSalutationSheet(false)
    } catch (throwable: Throwable) {
        // Any failure leaves the sheet open and toasts the exception message, or the fallback text
        // when the message is null.
        Toast.makeText(
            context,
            throwable.message ?: saveFailedMessage,
            Toast.LENGTH_SHORT
        ).show()
    }
}
