/*
 * Cancels the wrapped Cronet request when invoked, whatever cause is passed.
 */
package com.lanroza.link.network

import org.chromium.net.UrlRequest

internal class CronetRequestCanceller(
    private val request: UrlRequest,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        request.cancel()
    }
}
