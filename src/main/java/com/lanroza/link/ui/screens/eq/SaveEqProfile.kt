/*
 * Saves the EQ profile to the device off the main thread, then closes the saving dialog and
 * reports the result with a toast.
 */
package com.lanroza.link.ui.screens.eq

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.ui.models.eq.EqBand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveEqProfile(
    context: Context,
    saveFailedMessage: String,
    saveSuccessLocalMessage: String,
    communication: UsbCommunication,
    bandsSnapshot: List<EqBand>,
    globalGain: Float,
    globalEnabled: Boolean,
    showSavingDialog: MutableState<Boolean>,
    hasAppliedToDevice: MutableState<Boolean>
) {
    // Only the push runs on the IO dispatcher, and the state changes and toasts below run after
    // withContext returns to the caller's context.
    val failure = withContext(Dispatchers.IO) {
        pushSpvEqProfileOrError(communication, bandsSnapshot, globalGain, globalEnabled)
    }
    // The dialog closes on both outcomes, before the result is checked.
    showSavingDialog.value = false
    if (failure != null) {
        // The exception's own message is shown first, and the given failure text only when the
        // exception has none.
        Toast.makeText(
            context,
            failure.message ?: saveFailedMessage,
            Toast.LENGTH_SHORT
        ).show()
        return
    }
    // Set only once the push reached the connected device.
    hasAppliedToDevice.value = true
    Toast.makeText(context, saveSuccessLocalMessage, Toast.LENGTH_SHORT).show()
}
