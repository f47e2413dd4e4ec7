package com.lanroza.link.auth

/**
 * Paths of the user service that LanroZaUserApi and the *Session helpers share.
 */
object LanroZaAuthContract {
    const val CURRENT_USER_PATH = "/api/v1/users/mine"
    const val DEVICE_PREFERENCE_PATH = "/api/v1/users/mine/device-preferences"
    const val FEEDBACK_PATH = "/api/v1/feedbacks"
}
