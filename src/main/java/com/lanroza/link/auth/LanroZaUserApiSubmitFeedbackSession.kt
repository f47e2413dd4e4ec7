/*
 * Posts feedback JSON to the feedback endpoint with auth headers built from the access token, then
 * logs the parsed response.
 */
package com.lanroza.link.auth

import android.util.Log
import com.lanroza.link.network.LanroZaHttpClient
import org.json.JSONObject

internal suspend fun submitFeedbackSession(accessToken: String, body: JSONObject?): Int {
    Log.d("FeedbackApi", "submitFeedback posting to /api/v1/feedbacks")
    val result = LanroZaHttpClient.post(
        path = LanroZaAuthContract.FEEDBACK_PATH,
        body = body!!,
        headers = LanroZaUserApi.authHeaders(accessToken)
    )
    return Log.d("FeedbackApi", "submitFeedback success, result=${LanroZaHttpClient.toObject(result)}")
}
