/*
 * Immutable snapshot of a user's sign-in state, session tokens and profile details, held and
 * stored by ProfilePrefs.
 */
package com.lanroza.link.ui.utils

data class LocalProfile(
    val loggedIn: Boolean,
    val userUuid: String,
    val nickname: String,
    val email: String,
    val avatar: String,
    val accessToken: String,
    val refreshToken: String,
    val accessTokenExpiresAtMillis: Long,
    val bio: String,
    val birthday: String,
    val salutation: String,
    val identity: String,
    val languageTag: String,
    val regionId: String,
)
