package com.lanroza.link.network

import com.lanroza.link.AppStrings
import com.lanroza.link.LanroZaLinkApplication
import com.lanroza.link.R
import com.lanroza.link.auth.LanroZaSsoApi
import java.net.URLEncoder
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON client of the service: every request goes to LanroZaEnvironment.currentBaseUrl() (read on
 * each call) plus the path, through CronetClient; a non-2xx answer throws LanroZaHttpException.
 */
object LanroZaHttpClient {

    internal suspend fun get(
        path: String,
        query: Map<String, String?> = emptyMap(),
        headers: Map<String, String> = emptyMap(),
    ): LanroZaJsonBody = send("GET", path, query, headers, null)

    internal suspend fun post(
        path: String,
        body: JSONObject,
        headers: Map<String, String> = emptyMap(),
    ): LanroZaJsonBody = send("POST", path, emptyMap(), headers, body)

    internal suspend fun put(
        path: String,
        payload: JSONObject,
        headers: Map<String, String> = emptyMap(),
    ): LanroZaJsonBody = send("PUT", path, emptyMap(), headers, payload)

    internal suspend fun patch(
        path: String,
        body: JSONObject,
        headers: Map<String, String> = emptyMap(),
    ): LanroZaJsonBody = send("PATCH", path, emptyMap(), headers, body)

    internal suspend fun delete(
        path: String,
        headers: Map<String, String> = emptyMap(),
    ): LanroZaJsonBody = send("DELETE", path, emptyMap(), headers, null)

    /**
     * An empty body reads as an empty object; text or an array is not an object.
     */
    internal fun toObject(response: LanroZaJsonBody): JSONObject = when (response) {
        is LanroZaJsonBody.JsonObject -> response.value
        LanroZaJsonBody.Empty -> JSONObject()
        else -> throw IllegalStateException(AppStrings.get(R.string.common_error_response_format_invalid))
    }

    internal fun toArray(response: LanroZaJsonBody): JSONArray = when (response) {
        is LanroZaJsonBody.JsonArray -> response.value
        LanroZaJsonBody.Empty -> JSONArray()
        else -> throw IllegalStateException(AppStrings.get(R.string.common_error_response_format_invalid))
    }

    /**
     * Blank gives "", an absolute URL stays as it is, anything else is a key under the asset base.
     */
    fun resolveAssetUrl(raw: String): String = resolve(LanroZaEnvironment.assetBaseUrl, raw)

    fun resolveBackendUrl(raw: String): String = resolve(LanroZaEnvironment.currentBaseUrl(), raw)

    private fun resolve(base: String, raw: String): String {
        val value = raw.trim()
        return when {
            value.isEmpty() -> ""
            value.startsWith("http://") || value.startsWith("https://") -> value
            else -> "${base.trimEnd('/')}/${value.trimStart('/')}"
        }
    }

    private suspend fun send(
        method: String,
        path: String,
        query: Map<String, String?>,
        headers: Map<String, String>,
        body: JSONObject?,
    ): LanroZaJsonBody {
        // Null values are dropped; a path that already holds a query gets the rest after "&".
        val queryString = query.entries
            .filter { it.value != null }
            .joinToString("&") { (name, value) -> "${encode(name)}=${encode(value.orEmpty())}" }
        val separator = if (path.contains('?')) "&" else "?"
        val url = LanroZaEnvironment.currentBaseUrl().trimEnd('/') + path +
            if (queryString.isEmpty()) "" else separator + queryString

        val response = suspendCancellableCoroutine { continuation ->
            val request = CronetClient.request(
                method = method,
                url = url,
                headers = headers,
                body = body?.toString()?.toByteArray(Charsets.UTF_8),
                callback = AwaitRequestCallback(continuation, LanroZaLinkApplication.appContext),
            )
            continuation.invokeOnCancellation(CronetRequestCanceller(request))
        }

        val text = response.bodyAsString().trim()
        if (response.statusCode !in 200..299) {
            val json = runCatching { JSONObject(text) }.getOrNull()
            throw LanroZaHttpException(
                statusCode = response.statusCode,
                message = LanroZaSsoApi.extractErrorMessage(json)
                    ?: AppStrings.get(R.string.common_error_request_failed_with_code, response.statusCode),
            )
        }
        if (text.isEmpty()) return LanroZaJsonBody.Empty
        return runCatching<LanroZaJsonBody> { LanroZaJsonBody.JsonObject(JSONObject(text)) }
            .recoverCatching { LanroZaJsonBody.JsonArray(JSONArray(text)) }
            .getOrDefault(LanroZaJsonBody.Text(text))
    }

    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())
}
