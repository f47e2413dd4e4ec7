/*
 * Reads the device's PEQ values as a map once the SPV connection is ready, and returns null if it
 * never becomes ready or the read throws.
 */
package com.lanroza.link.ui.screens.eq

import android.util.Log
import com.lanroza.link.communication.usb.UsbCommunication
import kotlinx.coroutines.delay

// Polls up to five times for the SPV connection before reading the PEQ values.
internal suspend fun loadPeqValues(
    communication: UsbCommunication
): HashMap<String, Any>? {
    repeat(5) {
        if (communication.isSpvConnected()) {
            Log.d("EQDirectConfigScreen", "Loading PEQ from connected SPV device")
            // This return leaves the whole function from inside repeat, and a failed read is
            // logged and turned into null without another try.
            return runCatching { communication.getSpvPeq() }
                .onFailure {
                    Log.w("EQDirectConfigScreen", "Failed to load PEQ from device", it)
                }
                .getOrNull()
        }
        // The five pauses give the connection about 600 ms in total.
        delay(120)
    }
    Log.w("EQDirectConfigScreen", "Skip PEQ load because SPV connection is not ready")
    return null
}
