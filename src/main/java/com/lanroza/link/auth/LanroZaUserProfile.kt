/*
 * Plain user profile record carried inside a login result.
 */
package com.lanroza.link.auth

data class LanroZaUserProfile(
    val uuid: String,
    val nickname: String,
    val email: String,
    val avatar: String
)
