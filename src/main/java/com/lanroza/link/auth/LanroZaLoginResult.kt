/*
 * Holds a login's two tokens, optional expiry seconds and user profile.
 */
package com.lanroza.link.auth

data class LanroZaLoginResult(
    val accessToken: String,
    val refreshToken: String,
    val expiresInSeconds: Int?,
    val user: LanroZaUserProfile
)
