// Stand-in Cronet engine for the JVM (tests and the start command only): cronet-api finds it under the fallback provider's class name and it does real HTTP over OkHttp.
package org.chromium.net.impl

import android.content.Context
import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandlerFactory
import java.nio.ByteBuffer
import java.util.Date
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer
import org.chromium.net.BidirectionalStream
import org.chromium.net.CronetEngine
import org.chromium.net.CronetException
import org.chromium.net.CronetProvider
import org.chromium.net.ExperimentalBidirectionalStream
import org.chromium.net.ExperimentalCronetEngine
import org.chromium.net.ExperimentalUrlRequest
import org.chromium.net.ICronetEngineBuilder
import org.chromium.net.UploadDataProvider
import org.chromium.net.UploadDataSink
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo

/** Found by cronet-api's CronetProvider.getAllProviders through this class name. */
class JavaCronetProvider(context: Context) : CronetProvider(context) {
    override fun createBuilder(): CronetEngine.Builder = CronetEngine.Builder(OkHttpEngineBuilder())
    override fun getName(): String = PROVIDER_NAME_FALLBACK
    /**
     * A fixed version here, where Cronet's own provider reports the version of the Cronet build it
     * ships in.
     */
    override fun getVersion(): String = "113.5672.61"
    override fun isEnabled(): Boolean = true
}

/**
 * Throws for calls that Cronet's builder, engine and request carry out, such as setUserAgent,
 * getDefaultUserAgent and setPriority.
 */
private fun unsupported(): Nothing = throw UnsupportedOperationException("not part of the stand-in engine")

class OkHttpEngineBuilder : ICronetEngineBuilder() {
    // Both switches ignore their argument, where Cronet's builder records them for the engine it
    // builds.
    override fun enableHttp2(value: Boolean) = this
    override fun enableQuic(value: Boolean) = this
    // Every engine gets a default OkHttpClient, which follows redirects by itself. The callback
    // therefore never gets onRedirectReceived, and getUrl and getUrlChain keep the first URL.
    // Cronet instead stops at each redirect until followRedirect is called.
    override fun build(): ExperimentalCronetEngine = OkHttpCronetEngine(OkHttpClient())
    override fun addPublicKeyPins(host: String?, pins: MutableSet<ByteArray>?, subdomains: Boolean, expiration: Date?) = unsupported()
    override fun addQuicHint(host: String?, port: Int, alternatePort: Int) = unsupported()
    override fun enableHttpCache(mode: Int, maxSize: Long) = unsupported()
    override fun enablePublicKeyPinningBypassForLocalTrustAnchors(value: Boolean) = unsupported()
    override fun enableSdch(value: Boolean) = unsupported()
    override fun setExperimentalOptions(options: String?) = unsupported()
    override fun setLibraryLoader(loader: CronetEngine.Builder.LibraryLoader?) = unsupported()
    override fun setStoragePath(value: String?) = unsupported()
    override fun setUserAgent(userAgent: String?) = unsupported()
    override fun getDefaultUserAgent(): String = unsupported()
}

class OkHttpCronetEngine(private val client: OkHttpClient) : ExperimentalCronetEngine() {
    override fun newUrlRequestBuilder(url: String, callback: UrlRequest.Callback, executor: Executor): ExperimentalUrlRequest.Builder =
        OkHttpUrlRequestBuilder(client, url, callback, executor)
    override fun newBidirectionalStreamBuilder(url: String?, callback: BidirectionalStream.Callback?, executor: Executor?): ExperimentalBidirectionalStream.Builder = unsupported()
    override fun getVersionString(): String = "Cronet/113.5672.61@okhttp"
    override fun shutdown() = client.dispatcher.executorService.shutdown()
    override fun startNetLogToFile(fileName: String?, logAll: Boolean) = unsupported()
    override fun stopNetLog() = unsupported()
    override fun getGlobalMetricsDeltas(): ByteArray = unsupported()
    override fun openConnection(url: URL?): URLConnection = unsupported()
    override fun createURLStreamHandlerFactory(): URLStreamHandlerFactory = unsupported()
}

class OkHttpUrlRequestBuilder(
    private val client: OkHttpClient,
    private val url: String,
    private val callback: UrlRequest.Callback,
    private val executor: Executor,
) : ExperimentalUrlRequest.Builder() {
    private var method: String? = null
    private val headers = mutableListOf<Pair<String, String>>()
    private var upload: UploadDataProvider? = null

    override fun setHttpMethod(method: String) = apply { this.method = method }
    override fun addHeader(header: String, value: String) = apply { headers += header to value }
    /**
     * The executor is ignored: start drains the provider on its own thread, where Cronet calls the
     * provider on this executor.
     */
    override fun setUploadDataProvider(provider: UploadDataProvider, executor: Executor) = apply { upload = provider }
    override fun disableCache() = unsupported()
    override fun setPriority(priority: Int) = unsupported()
    override fun allowDirectExecutor() = unsupported()
    override fun build(): ExperimentalUrlRequest =
        OkHttpUrlRequest(client, url, method ?: if (upload != null) "POST" else "GET", headers.toList(), upload, callback, executor)
}

private class StandInCronetException(message: String, cause: Throwable?) : CronetException(message, cause)

/** Cronet's request life cycle (start, onResponseStarted, read/onReadCompleted, onSucceeded, onFailed, cancel/onCanceled) over one OkHttp call. */
class OkHttpUrlRequest(
    private val client: OkHttpClient,
    private val url: String,
    private val method: String,
    private val headers: List<Pair<String, String>>,
    private val upload: UploadDataProvider?,
    private val callback: UrlRequest.Callback,
    private val executor: Executor,
) : ExperimentalUrlRequest() {
    private val done = AtomicBoolean(false)
    @Volatile private var call: Call? = null
    @Volatile private var response: Response? = null
    @Volatile private var info: OkHttpResponseInfo? = null

    override fun start() {
        val request = try {
            // A request with upload data but no Content-Type header goes out without one here,
            // while Cronet rejects it with IllegalArgumentException.
            val contentType = headers.lastOrNull { it.first.equals("Content-Type", true) }?.second?.toMediaTypeOrNull()
            Request.Builder().url(url).apply {
                headers.forEach { (name, value) -> addHeader(name, value) }
                method(method, upload?.let { readUpload(it).toRequestBody(contentType) })
            }.build()
        } catch (e: Exception) {
            return fail(e)
        }
        call = client.newCall(request).also {
            it.enqueue(object : okhttp3.Callback {
                override fun onFailure(call: Call, e: IOException) = fail(e)
                override fun onResponse(call: Call, response: Response) {
                    this@OkHttpUrlRequest.response = response
                    val responseInfo = OkHttpResponseInfo(url, response)
                    info = responseInfo
                    post { callback.onResponseStarted(this@OkHttpUrlRequest, responseInfo) }
                }
            })
        }
    }

    override fun read(buffer: ByteBuffer) {
        val body = response?.body ?: return fail(IllegalStateException("read before the response started"))
        executor.execute {
            try {
                val chunk = ByteArray(buffer.remaining())
                // The lock keeps cancel() from closing the body while this thread reads it.
                val count = synchronized(this) { if (done.get()) return@execute else body.source().read(chunk) }
                if (count < 0) {
                    response?.close()
                    if (done.compareAndSet(false, true)) callback.onSucceeded(this, info)
                } else {
                    info?.received = (info?.received ?: 0) + count
                    buffer.put(chunk, 0, count)
                    callback.onReadCompleted(this, info, buffer)
                }
            } catch (e: Exception) {
                fail(e)
            }
        }
    }

    override fun cancel() {
        if (!done.compareAndSet(false, true)) return
        call?.cancel()
        executor.execute {
            synchronized(this) { response?.close() }
            callback.onCanceled(this, info)
        }
    }

    override fun isDone(): Boolean = done.get()
    override fun followRedirect() = unsupported()
    override fun getStatus(listener: UrlRequest.StatusListener?) = unsupported()

    private fun post(block: () -> Unit) = executor.execute {
        if (done.get()) return@execute
        try {
            block()
        } catch (e: Exception) {
            fail(e)
        }
    }

    private fun fail(error: Throwable) {
        if (!done.compareAndSet(false, true)) return
        response?.close()
        executor.execute { callback.onFailed(this, info, StandInCronetException(error.message ?: error.toString(), error)) }
    }

    /** Drains an UploadDataProvider the way Cronet's network thread does, into one body. */
    private fun readUpload(provider: UploadDataProvider): ByteArray {
        val out = Buffer()
        val chunk = ByteBuffer.allocate(8192)
        var finished = false
        val sink = object : UploadDataSink() {
            override fun onReadSucceeded(finalChunk: Boolean) {
                chunk.flip()
                val bytes = ByteArray(chunk.remaining())
                chunk.get(bytes)
                out.write(bytes)
                chunk.clear()
                finished = finalChunk || out.size >= provider.length
            }
            override fun onReadError(exception: Exception) = throw exception
            override fun onRewindSucceeded() = Unit
            override fun onRewindError(exception: Exception) = throw exception
        }
        while (!finished) provider.read(sink, chunk)
        provider.close()
        return out.readByteArray()
    }
}

class OkHttpResponseInfo(private val url: String, private val response: Response) : UrlResponseInfo() {
    @Volatile var received = 0L
    override fun getUrl(): String = url
    override fun getUrlChain(): List<String> = listOf(url)
    override fun getHttpStatusCode(): Int = response.code
    override fun getHttpStatusText(): String = response.message
    override fun getAllHeadersAsList(): List<Map.Entry<String, String>> =
        response.headers.map { java.util.AbstractMap.SimpleImmutableEntry(it.first, it.second) }
    override fun getAllHeaders(): Map<String, List<String>> = response.headers.toMultimap()
    override fun wasCached(): Boolean = false
    override fun getNegotiatedProtocol(): String = response.protocol.toString()
    override fun getProxyServer(): String = ""
    override fun getReceivedByteCount(): Long = received
}
