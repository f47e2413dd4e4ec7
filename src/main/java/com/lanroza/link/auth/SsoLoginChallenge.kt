/*
 * Immutable record of one login attempt, compared by value across all five fields.
 */
package com.lanroza.link.auth

data class SsoLoginChallenge(
    val clientId: String,
    val state: String,
    val ticketVerifier: String,
    val ticketChallenge: String,
    val createdAtMillis: Long,
)
