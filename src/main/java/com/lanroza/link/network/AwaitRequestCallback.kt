/*
 * Bridges a Cronet callback to a suspended coroutine: success resumes the continuation with the
 * response, while errors and cancellation resume it with an exception.
 */
package com.lanroza.link.network

import android.content.Context
import com.lanroza.link.R
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class AwaitRequestCallback(
    private val continuation: CancellableContinuation<CronetResponse>,
    private val context: Context,
) : CronetCallback {
    override fun onSuccess(response: CronetResponse) {
        // The isActive check turns late or repeated callbacks into no-ops, because resuming a
        // continuation twice throws.
        if (continuation.isActive) {
            continuation.resume(response)
        }
    }

    override fun onError(error: Throwable) {
        if (continuation.isActive) {
            continuation.resumeWithException(error)
        }
    }

    override fun onCanceled() {
        if (continuation.isActive) {
            // A cancelled request reaches the caller as a failure with a localized message.
            continuation.resumeWithException(
                IllegalStateException(context.getString(R.string.eq_direct_save_upload_failed)),
            )
        }
    }
}
