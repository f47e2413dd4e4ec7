/*
 * Runs an SPV factory reset on the IO dispatcher, then moves the reset sheet back to Confirm with
 * a toast on failure, or to Success after a pause.
 */
package com.lanroza.link.ui.screens.devices

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.lanroza.link.communication.usb.UsbCommunication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun resetSpvDevice(
    context: Context,
    resetFailedMessage: String,
    usbCommunication: UsbCommunication,
    spvNotConnectedMessage: String,
    resetSheetState: MutableState<ResetSheetState>,
) {
    val error = withContext(Dispatchers.IO) {
        factoryResetError(usbCommunication, spvNotConnectedMessage)
    }
    if (error != null) {
        resetSheetState.value = ResetSheetState.Confirm
        // The toast shows the error's own message when it has one, and otherwise the generic
        // failure text.
        Toast.makeText(context, error.message ?: resetFailedMessage, Toast.LENGTH_SHORT).show()
        return
    }
    // The sheet switches to Success only after a 1500 ms wait.
    delay(1500)
    resetSheetState.value = ResetSheetState.Success
}
