/*
 * Sends a PATCH with changed device preferences and returns the parsed JSON; unlike the fetch, no
 * device key goes in the path.
 */
package com.lanroza.link.auth

import com.lanroza.link.network.LanroZaHttpClient
import org.json.JSONObject

internal suspend fun updateDevicePreferenceSession(accessToken: String, patch: JSONObject?): JSONObject {
    val response = LanroZaHttpClient.patch(
        path = LanroZaAuthContract.DEVICE_PREFERENCE_PATH,
        body = patch!!,
        headers = LanroZaUserApi.authHeaders(accessToken)
    )
    return LanroZaHttpClient.toObject(response)
}
