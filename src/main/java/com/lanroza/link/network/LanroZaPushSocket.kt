/*
 * Keeps one push WebSocket open to the current environment's host and reconnects after a delay
 * until disconnect is called. connect turns the base URL into a ws or wss URL and returns early
 * when a socket is already stored for the same URL and token. Otherwise it closes any old socket
 * and opens a new one, which registers clientId once it opens. The socket, its signature, the
 * wanted token and the manual flag are shared under lock. Close and failure callbacks clear that
 * state only for the stored socket, then queue reconnectRunnable, which calls connect again with
 * the last token.
 */
package com.lanroza.link.network

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.lanroza.link.auth.LanroZaSsoApi
import com.lanroza.link.auth.SsoCallbackStore

import java.net.URI
import java.util.UUID
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

object LanroZaPushSocket {
    private const val TAG = "LanroZaPushSocket"
    private const val PUSH_PATH = "/ws/push"
    private const val RECONNECT_DELAY_MS = 3_000L

    /**
     * Made once for each load of this object and sent in register_client on every open, reconnects
     * included.
     */
    val clientId: String = UUID.randomUUID().toString()

    private val lock = Any()
    private val client = OkHttpClient.Builder()
        .pingInterval(30, TimeUnit.SECONDS)
        .build()
    /**
     * Reconnects are posted on the main looper, so a reconnect's connect call runs on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    @Volatile
    private var webSocket: WebSocket? = null
    @Volatile
    private var desiredAccessToken: String = ""
    @Volatile
    private var manualDisconnect: Boolean = false
    /**
     * Holds "url|token" for the stored socket and is null whenever webSocket is null, so a cleared
     * socket never blocks a fresh connect with the same inputs.
     */
    @Volatile
    private var connectionSignature: String? = null

    fun connect(accessToken: String = "") {
        val pushUrl = buildPushUrl() ?: run {
            Log.w(TAG, "Push WebSocket URL is invalid")
            return
        }
        val signature = "$pushUrl|$accessToken"

        synchronized(lock) {
            desiredAccessToken = accessToken
            manualDisconnect = false
            // Same URL and token on a live socket: nothing is reopened, but manualDisconnect is
            // still reset, so later closes can reconnect again.
            if (webSocket != null && connectionSignature == signature) {
                return
            }
        }

        // Drops a pending reconnect so it cannot open another socket right after this one.
        handler.removeCallbacks(reconnectRunnable)
        // The old socket is removed from state before it is closed, so its own onClosed gets false
        // from clearIfCurrent and queues no reconnect.
        replaceSocket("Reconnect push socket")

        val request = Request.Builder()
            .url(pushUrl)
            .apply {
                // With a blank token the request carries no Authorization header.
                if (accessToken.isNotBlank()) {
                    addHeader("Authorization", "Bearer $accessToken")
                }
            }
            .build()

        // Opened and stored under the lock: a failure callback takes the same lock in
        // clearIfCurrent, so even one that comes at once finds this socket stored and queues the
        // reconnect.
        synchronized(lock) {
            webSocket = client.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    Log.d(TAG, "Connected to push service: $pushUrl")
                    webSocket.send(
                        JSONObject()
                            .put("type", "register_client")
                            .put("clientId", clientId)
                            .put("platform", "android")
                            .toString()
                    )
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    handleTextMessage(webSocket, text)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    Log.d(TAG, "Push socket closed: code=$code reason=$reason")
                    // Only the socket still stored can queue a reconnect; replaced or disconnected
                    // sockets end quietly.
                    if (clearIfCurrent(webSocket)) {
                        scheduleReconnectIfNeeded()
                    }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    Log.d(TAG, "Push socket closing: code=$code reason=$reason")
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    Log.w(TAG, "Push socket failed", t)
                    if (clearIfCurrent(webSocket)) {
                        scheduleReconnectIfNeeded()
                    }
                }
            })
            connectionSignature = signature
        }
    }

    /**
     * Sets manualDisconnect and blanks the token so neither a queued nor a later reconnectRunnable
     * opens a socket; 1000 is the normal-closure code.
     */
    fun disconnect(code: Int = 1000, reason: String = "Client closed") {
        handler.removeCallbacks(reconnectRunnable)
        val socket = synchronized(lock) {
            manualDisconnect = true
            desiredAccessToken = ""
            val current = webSocket
            webSocket = null
            connectionSignature = null
            current
        }
        socket?.close(code, reason)
    }

    private fun replaceSocket(reason: String) {
        val socket = synchronized(lock) {
            val current = webSocket
            webSocket = null
            connectionSignature = null
            current
        }
        socket?.close(1000, reason)
    }

    /**
     * Text that is not a JSON object leaves jsonObject null and messageType empty, so only the
     * bare text "ping" gets a reply and everything else falls through to the final log.
     */
    internal fun handleTextMessage(webSocket: WebSocket, text: String) {
        val normalized = text.trim()
        val jsonObject = runCatching { JSONObject(normalized) }.getOrNull()
        val payload = jsonObject?.optJSONObject("payload")
        val messageType = jsonObject
            ?.optString("type")
            ?.trim()
            .orEmpty()

        // The pong goes back on the socket that delivered the ping.
        if (normalized == "ping" || messageType == "ping") {
            webSocket.send(
                JSONObject()
                    .put("type", "pong")
                    .put("timestamp", System.currentTimeMillis())
                    .toString()
            )
            Log.d(TAG, "Received ping and replied pong")
            return
        }

        if (messageType == "sso_ticket") {
            val ticket = readMessageField(payload, jsonObject, "ticket")
            val pushClientId = readMessageField(payload, jsonObject, "clientId", "client_id")
            val pushNonce = readMessageField(payload, jsonObject, "state", "loginState", "nonce")
            // Needs a non-blank ticket and a clientId/state pair that SsoCallbackStore accepts;
            // anything else is logged and dropped.
            if (ticket.isNotBlank() && SsoCallbackStore.isExpectedPush(pushClientId, pushNonce)) {
                SsoCallbackStore.publish(
                    LanroZaSsoApi.buildCallbackUri(
                        ticket = ticket,
                        clientId = pushClientId,
                        state = pushNonce
                    )
                )
                Log.d(TAG, "Received SSO ticket and published callback")
                return
            }
            Log.w(TAG, "Ignored unmatched SSO ticket push")
            return
        }

        if (messageType == "sso_error") {
            val pushClientId = readMessageField(payload, jsonObject, "clientId", "client_id")
            val pushNonce = readMessageField(payload, jsonObject, "state", "loginState", "nonce")
            if (SsoCallbackStore.isExpectedPush(pushClientId, pushNonce)) {
                SsoCallbackStore.publish(
                    LanroZaSsoApi.buildCallbackUri(
                        error = readMessageField(payload, jsonObject, "error").ifBlank { "login_failed" },
                        errorDescription = readMessageField(payload, jsonObject, "errorDescription", "error_description"),
                        clientId = pushClientId,
                        state = pushNonce
                    )
                )
                Log.d(TAG, "Received SSO error and published callback")
            } else {
                Log.w(TAG, "Ignored unmatched SSO error push")
            }
            return
        }

        Log.d(TAG, "Received push message: $normalized")
    }

    /**
     * Tries each name in order, the nested payload before the root for that name, and returns the
     * first non-blank trimmed value, or "" if none. Example: payload {clientId:" "}, root
     * {client_id:"x"}: clientId is blank in payload and absent in root, then client_id is found in
     * root, giving "x".
     */
    private fun readMessageField(
        payload: JSONObject?,
        root: JSONObject?,
        vararg names: String
    ): String {
        for (name in names) {
            payload?.optString(name)
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.let { return it }
            root?.optString(name)
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.let { return it }
        }
        return ""
    }

    internal fun clearIfCurrent(socket: WebSocket): Boolean {
        synchronized(lock) {
            // Compares by identity, so a socket replaced while its callbacks were in flight never
            // clears the newer one.
            if (webSocket === socket) {
                webSocket = null
                connectionSignature = null
                return true
            }
            return false
        }
    }

    internal fun scheduleReconnectIfNeeded() {
        if (synchronized(lock) { manualDisconnect }) {
            return
        }
        handler.removeCallbacks(reconnectRunnable)
        // Removing first keeps at most one reconnect queued, each one RECONNECT_DELAY_MS after the
        // latest close or failure.
        handler.postDelayed(reconnectRunnable, RECONNECT_DELAY_MS)
    }

    private val reconnectRunnable = Runnable runnable@{
        // The flag is read again at run time, since disconnect may have come during the delay.
        val token = synchronized(lock) {
            if (manualDisconnect) {
                return@runnable
            }
            desiredAccessToken
        }
        connect(token)
    }

    private fun buildPushUrl(): String? {
        val baseUrl = LanroZaEnvironment.currentBaseUrl().trim()
        if (baseUrl.isBlank()) {
            return null
        }

        val normalizedBaseUrl = when {
            // A base URL without a scheme is taken as https, and so gives wss.
            baseUrl.startsWith("http://") || baseUrl.startsWith("https://") -> baseUrl
            else -> "https://$baseUrl"
        }
        val baseUri = runCatching { URI(normalizedBaseUrl) }.getOrElse { return null }
        val host = baseUri.host ?: return null
        // Schemes other than http and https give no URL, and connect only logs a warning.
        val scheme = when (baseUri.scheme?.lowercase()) {
            "http" -> "ws"
            "https" -> "wss"
            else -> null
        } ?: return null
        val port = if (baseUri.port == -1) "" else ":${baseUri.port}"
        return "$scheme://$host$port$PUSH_PATH"
    }
}
