/*
 * Talks to an SSO backend: it builds the authorize URL, recognises and builds the app's callback
 * URI, and posts JSON to exchange or claim a ticket for tokens and to log out. Every network call
 * goes through postJson. postJson serialises the payload, and awaitPost suspends until the Cronet
 * callback fires. parseJsonResponse then turns the status and body into a JSONObject or an
 * exception. Login responses are checked and mapped by parseLoginResult and parseUser. The base
 * URL is read from LanroZaEnvironment on each call, so an environment change applies to the next
 * request.
 */
package com.lanroza.link.auth

import android.net.Uri
import com.lanroza.link.AppStrings
import com.lanroza.link.BuildConfig
import com.lanroza.link.R
import com.lanroza.link.network.CronetCallback
import com.lanroza.link.network.CronetClient
import com.lanroza.link.network.CronetRequestCanceller
import com.lanroza.link.network.CronetResponse
import com.lanroza.link.network.LanroZaEnvironment
import com.lanroza.link.ui.utils.AppRegionManager
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

object LanroZaSsoApi {
    /**
     * Parsed once when the object is first used; isCallbackUri compares against it and
     * buildCallbackUri extends it.
     */
    private val expectedCallbackUri: Uri = Uri.parse(
        BuildConfig.LANROZA_SSO_CALLBACK_URI
    )
    private const val SSO_AUTHORIZE_PATH = "/api/v1/users/sso/authorize/app"

    fun isCallbackUri(uri: Uri?): Boolean {
        if (uri == null) {
            return false
        }
        // Only scheme, host and path are compared, with case-sensitive string equality, so an
        // incoming URI that also carries query parameters such as ticket or state still matches.
        return uri.scheme == expectedCallbackUri.scheme &&
            uri.host == expectedCallbackUri.host &&
            uri.path == expectedCallbackUri.path
    }

    fun buildAuthorizeUrl(
        clientId: String = "",
        regionId: String = "",
        state: String = "",
        ticketChallenge: String = "",
    ): String {
        // apiBaseUrl has no trailing slash, so joining it to the path yields exactly one slash.
        val builder = Uri.parse("${apiBaseUrl()}$SSO_AUTHORIZE_PATH")
            .buildUpon()
        // Blank arguments are left out instead of sent empty, and non-blank values are trimmed;
        // regionId is not trimmed here and is passed through AppRegionManager.toAuthorizeRegion.
        if (clientId.isNotBlank()) {
            builder.appendQueryParameter("clientId", clientId.trim())
        }
        if (regionId.isNotBlank()) {
            builder.appendQueryParameter("region", AppRegionManager.toAuthorizeRegion(regionId))
        }
        if (state.isNotBlank()) {
            builder.appendQueryParameter("state", state.trim())
        }
        if (ticketChallenge.isNotBlank()) {
            builder.appendQueryParameter("ticketChallenge", ticketChallenge.trim())
        }
        return builder.build().toString()
    }

    fun buildCallbackUri(
        ticket: String? = null,
        error: String? = null,
        errorDescription: String? = null,
        clientId: String? = null,
        state: String? = null,
    ): Uri {
        // buildUpon keeps any query already present on the configured callback URI, and the
        // parameters below are appended after it.
        val builder = expectedCallbackUri.buildUpon()
        if (!ticket.isNullOrBlank()) {
            builder.appendQueryParameter("ticket", ticket.trim())
        }
        if (!error.isNullOrBlank()) {
            builder.appendQueryParameter("error", error.trim())
        }
        if (!errorDescription.isNullOrBlank()) {
            builder.appendQueryParameter("error_description", errorDescription.trim())
        }
        if (!clientId.isNullOrBlank()) {
            builder.appendQueryParameter("clientId", clientId.trim())
        }
        if (!state.isNullOrBlank()) {
            builder.appendQueryParameter("state", state.trim())
        }
        return builder.build()
    }

    suspend fun exchangeTicket(
        ticket: String,
        ticketVerifier: String,
        clientId: String = "",
        state: String = "",
    ): LanroZaLoginResult {
        // The ticket is sent exactly as given, without trimming, while ticketVerifier is always
        // included, even when blank.
        val payload = JSONObject()
            .put("ticket", ticket)
            .also { json ->
                if (clientId.isNotBlank()) {
                    json.put("clientId", clientId.trim())
                }
                if (state.isNotBlank()) {
                    json.put("state", state.trim())
                }
                json.put("ticketVerifier", ticketVerifier.trim())
            }

        val endpoint = "${apiBaseUrl()}/api/v1/users/sso/exchange"
        val response = postJson(
            url = endpoint,
            payload = payload,
        )
        // postJson throws on a non-2xx status or an unparsable body, and parseLoginResult throws
        // when tokens or user are missing, so a returned result is always complete.
        return parseLoginResult(response)
    }

    suspend fun claimTicket(
        clientId: String,
        state: String,
        ticketVerifier: String,
    ): LanroZaLoginResult {
        val endpoint = "${apiBaseUrl()}/api/v1/users/sso/claim"
        // Unlike exchangeTicket, all three fields are sent unconditionally, even when blank.
        val payload = JSONObject()
            .put("clientId", clientId.trim())
            .put("state", state.trim())
            .put("ticketVerifier", ticketVerifier.trim())
        val response = postJson(
            url = endpoint,
            payload = payload,
        )
        return parseLoginResult(response)
    }

    suspend fun logout(
        accessToken: String,
        refreshToken: String,
    ) {
        // With no access token, no request is made and the call returns silently.
        if (accessToken.isBlank()) {
            return
        }
        val endpoint = "${apiBaseUrl()}/api/v1/users/logout"
        val payload = JSONObject()
        if (refreshToken.isNotBlank()) {
            payload.put("refreshToken", refreshToken)
        }
        // The response body is discarded, but a non-2xx status still throws from
        // parseJsonResponse.
        postJson(
            url = endpoint,
            payload = payload,
            headers = mapOf("Authorization" to "Bearer $accessToken"),
        )
    }

    private fun apiBaseUrl(): String {
        return LanroZaEnvironment.currentBaseUrl().trimEnd('/')
    }

    private fun parseLoginResult(response: JSONObject): LanroZaLoginResult {
        val accessToken = response.optString("accessToken")
        val refreshToken = response.optString("refreshToken")
        // optInt returns 0 when the field is missing or not numeric, so 0 and negative values both
        // become null.
        val expiresIn = response.optInt("expiresIn").takeIf { it > 0 }
        val userJson = response.optJSONObject("user")
        // A 2xx response with an empty body reaches here as an empty JSONObject and fails this
        // check.
        if (accessToken.isBlank() || refreshToken.isBlank() || userJson == null) {
            val message =
                AppStrings.get(R.string.auth_error_login_response_incomplete)
            throw IllegalStateException(message)
        }

        return LanroZaLoginResult(
            accessToken = accessToken,
            refreshToken = refreshToken,
            expiresInSeconds = expiresIn,
            user = parseUser(userJson),
        )
    }

    private fun parseUser(json: JSONObject): LanroZaUserProfile {
        return LanroZaUserProfile(
            uuid = json.optString("uuid"),
            nickname = json.optString("nickname").ifBlank { "lanroZa" },
            email = json.optString("email"),
            avatar = json.optString("profilepic"),
        )
    }

    private suspend fun postJson(
        url: String,
        payload: JSONObject,
        headers: Map<String, String> = emptyMap(),
    ): JSONObject {
        val body = payload.toString().toByteArray(Charsets.UTF_8)
        val response = awaitPost(
            url = url,
            body = body,
            headers = headers,
        )
        return parseJsonResponse(response)
    }

    private suspend fun awaitPost(
        url: String,
        body: ByteArray,
        headers: Map<String, String>,
    ): CronetResponse = suspendCancellableCoroutine { continuation ->
        val mergedHeaders = linkedMapOf(
            "Cache-Control" to "private, no-store, no-cache, max-age=0",
            "Pragma" to "no-cache",
        )
        mergedHeaders.putAll(headers)

        val request = CronetClient.post(
            url = url,
            body = body,
            headers = mergedHeaders,
            callback = object : CronetCallback {
                override fun onSuccess(response: CronetResponse) {
                    // The isActive checks drop a callback that arrives after the coroutine was
                    // cancelled or already resumed, because resuming a continuation twice throws.
                    if (continuation.isActive) {
                        continuation.resume(response)
                    }
                }

                override fun onError(error: Throwable) {
                    if (continuation.isActive) {
                        continuation.resumeWithException(error)
                    }
                }

                // A Cronet-side cancellation surfaces to the caller as an IllegalStateException
                // with a localised message, not as coroutine cancellation.
                override fun onCanceled() {
                    if (continuation.isActive) {
                        continuation.resumeWithException(
                            IllegalStateException(
                                AppStrings.get(R.string.common_error_request_cancelled)
                            )
                        )
                    }
                }
            },
        )
        // Cancelling the suspended coroutine invokes CronetRequestCanceller with the in-flight
        // request.
        continuation.invokeOnCancellation(CronetRequestCanceller(request))
    }

    private fun parseJsonResponse(response: CronetResponse): JSONObject {
        val bodyText = response.bodyAsString().trim()
        // Invalid JSON becomes null instead of throwing, so an error status can still produce a
        // message; an empty body becomes an empty object.
        val json = if (bodyText.isNotEmpty()) {
            runCatching { JSONObject(bodyText) }.getOrNull()
        } else {
            JSONObject()
        }

        // For example, a 500 with body {"message":"x"} throws "x", while a 404 with an empty body
        // throws the generic request-failed string formatted with 404.
        if (response.statusCode !in 200..299) {
            val detail = extractErrorMessage(json)
                ?: AppStrings.get(R.string.common_error_request_failed_with_code, response.statusCode)
            throw IllegalStateException(detail)
        }

        // Reached only for 2xx; a body that failed to parse becomes a format error.
        return json ?: throw IllegalStateException(
            AppStrings.get(R.string.common_error_response_format_invalid)
        )
    }

    /**
     * Precedence: a non-empty message array, then a non-blank message string, then
     * error_description, then error, otherwise null.
     */
    internal fun extractErrorMessage(json: JSONObject?): String? {
        if (json == null) {
            return null
        }
        val message = json.opt("message")
        if (message is JSONArray) {
            val lines = mutableListOf<String>()
            // optString stringifies non-string entries and blank entries are skipped, so ["a","
            // ","b"] joins to "a；b"; if every entry is blank, the later fields are tried.
            for (index in 0 until message.length()) {
                val value = message.optString(index).trim()
                if (value.isNotEmpty()) {
                    lines += value
                }
            }
            val joined = lines.joinToString("；")
            if (joined.isNotEmpty()) {
                return joined
            }
        }
        // A string message is returned untrimmed, and a message of any other type, such as a
        // number, is ignored.
        if (message is String && message.isNotBlank()) {
            return message
        }
        val description = json.optString("error_description").trim()
        if (description.isNotEmpty()) {
            return description
        }
        val error = json.optString("error").trim()
        if (error.isNotEmpty()) {
            return error
        }
        return null
    }
}
