/*
 * Fetches device preferences for one device key with the access token's auth headers, and returns
 * the response parsed as a JSONObject.
 */
package com.lanroza.link.auth

import com.lanroza.link.network.LanroZaHttpClient
import org.json.JSONObject

internal suspend fun getDevicePreferenceSession(accessToken: String, encodedDeviceKey: String): JSONObject {
    val response = LanroZaHttpClient.get(
        path = "${LanroZaAuthContract.DEVICE_PREFERENCE_PATH}?deviceKey=$encodedDeviceKey",
        headers = LanroZaUserApi.authHeaders(accessToken)
    )
    return LanroZaHttpClient.toObject(response)
}
