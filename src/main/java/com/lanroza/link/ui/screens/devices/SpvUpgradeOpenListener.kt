/*
 * Turns a CommunicationListener reply into a Boolean result for a suspended caller via
 * openSpvUpgradeConnectionOnceResume, sharing the replied flag and handler.
 */
package com.lanroza.link.ui.screens.devices

import android.os.Handler
import com.lanroza.link.communication.listener.CommunicationListener
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellableContinuation

internal class SpvUpgradeOpenListener(
    private val replied: AtomicBoolean,
    private val handler: Handler,
    private val continuation: CancellableContinuation<Boolean>
) : CommunicationListener {
    override fun onSuccess() =
        openSpvUpgradeConnectionOnceResume(replied, handler, continuation, true)

    /**
     * The failure message is dropped; only false is passed on.
     */
    override fun onFaild(msg: String) =
        openSpvUpgradeConnectionOnceResume(replied, handler, continuation, false)
}
