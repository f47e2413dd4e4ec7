/*
 * Fetches the signed-in user's record with the access token's auth headers and returns the
 * response parsed as a JSONObject.
 */
package com.lanroza.link.auth

import com.lanroza.link.network.LanroZaHttpClient
import org.json.JSONObject

internal suspend fun syncCurrentUserSession(accessToken: String): JSONObject {
    val response = LanroZaHttpClient.get(
        path = LanroZaAuthContract.CURRENT_USER_PATH,
        headers = LanroZaUserApi.authHeaders(accessToken)
    )
    return LanroZaHttpClient.toObject(response)
}
