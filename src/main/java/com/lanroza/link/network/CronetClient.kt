package com.lanroza.link.network

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.chromium.net.CronetException
import org.chromium.net.UploadDataProviders
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo

/**
 * Cronet 请求封装：请求已启动后返回，可随时 cancel。
 *
 * 任何状态码（包括非 2xx）的完整响应都经 onSuccess 送达，由调用方检查状态码；
 * 网络失败走 onError，取消走 onCanceled。带 body 而未给 Content-Type 时补 application/json。
 */
object CronetClient {
    private const val READ_BUFFER_SIZE = 16 * 1024

    private val executor: Executor = Executors.newCachedThreadPool()

    fun post(
        url: String,
        body: ByteArray,
        headers: Map<String, String>,
        callback: CronetCallback,
    ): UrlRequest = request("POST", url, headers, body, callback)

    fun request(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: ByteArray?,
        callback: CronetCallback,
    ): UrlRequest {
        val builder = CronetProvider.get()
            .newUrlRequestBuilder(url, CollectingCallback(callback), executor)
            .setHttpMethod(method)
        headers.forEach { (name, value) -> builder.addHeader(name, value) }
        if (body != null) {
            if (headers.keys.none { it.equals("Content-Type", ignoreCase = true) }) {
                builder.addHeader("Content-Type", "application/json")
            }
            builder.setUploadDataProvider(UploadDataProviders.create(body), executor)
        }
        return builder.build().also { it.start() }
    }

    /**
     * Follows redirects and gathers the whole body before handing the response on.
     */
    private class CollectingCallback(private val callback: CronetCallback) : UrlRequest.Callback() {
        private val received = ByteArrayOutputStream()

        override fun onRedirectReceived(request: UrlRequest, info: UrlResponseInfo, newLocationUrl: String) {
            request.followRedirect()
        }

        override fun onResponseStarted(request: UrlRequest, info: UrlResponseInfo) {
            request.read(ByteBuffer.allocateDirect(READ_BUFFER_SIZE))
        }

        override fun onReadCompleted(request: UrlRequest, info: UrlResponseInfo, byteBuffer: ByteBuffer) {
            byteBuffer.flip()
            val chunk = ByteArray(byteBuffer.remaining())
            byteBuffer.get(chunk)
            received.write(chunk)
            byteBuffer.clear()
            request.read(byteBuffer)
        }

        override fun onSucceeded(request: UrlRequest, info: UrlResponseInfo) {
            callback.onSuccess(CronetResponse(info.httpStatusCode, info.allHeaders, received.toByteArray()))
        }

        override fun onFailed(request: UrlRequest, info: UrlResponseInfo?, error: CronetException) {
            callback.onError(error)
        }

        override fun onCanceled(request: UrlRequest, info: UrlResponseInfo?) {
            callback.onCanceled()
        }
    }
}
