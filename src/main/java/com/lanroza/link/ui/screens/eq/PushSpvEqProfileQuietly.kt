/*
 * Pushes the band snapshot to a connected SPV device and drops any error, for callers that show no
 * feedback.
 */
package com.lanroza.link.ui.screens.eq

import androidx.compose.runtime.MutableState
import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.ui.models.eq.EqBand

internal suspend fun pushSpvEqProfileQuietly(
    communication: UsbCommunication,
    bandsSnapshot: List<EqBand>,
    globalGain: Float,
    globalGainEnabled: MutableState<Boolean>
) {
    // The gain sent is globalGain, and the enable flag is read from the state at the moment
    // of the push.
    runCatching {
        if (communication.isSpvConnected()) {
            pushSpvEqProfile(
                communication,
                bandsSnapshot,
                globalGain,
                globalGainEnabled.value
            )
        }
    }
}
