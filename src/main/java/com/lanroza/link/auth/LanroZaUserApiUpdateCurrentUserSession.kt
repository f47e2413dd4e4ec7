/*
 * Sends a partial update for the current user via HTTP PATCH and returns the parsed response
 * object.
 */
package com.lanroza.link.auth

import com.lanroza.link.network.LanroZaHttpClient
import com.lanroza.link.ui.utils.LocalProfile
import org.json.JSONObject

internal suspend fun updateCurrentUserSession(
    accessToken: String,
    current: LocalProfile,
    patch: JSONObject
): JSONObject {
    val response = LanroZaHttpClient.patch(
        path = "/api/v1/users/${current.userUuid}",
        body = patch,
        headers = LanroZaUserApi.authHeaders(accessToken)
    )
    return LanroZaHttpClient.toObject(response)
}
