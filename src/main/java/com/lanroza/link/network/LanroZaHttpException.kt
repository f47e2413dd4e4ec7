package com.lanroza.link.network

/**
 * A non-2xx answer of the service; the message is the server's own text or the status line.
 */
class LanroZaHttpException(
    val statusCode: Int,
    message: String,
) : RuntimeException(message)
