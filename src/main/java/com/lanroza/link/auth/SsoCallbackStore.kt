/*
 * Holds one single sign-on login attempt and the latest redirect callback URI, each in a StateFlow
 * guarded by one lock. startLogin creates a challenge with a random state and a random ticket
 * verifier plus its SHA-256 hash. It replaces any earlier challenge and drops any pending
 * callback. Redirects and pushes are matched against the active challenge's clientId and state.
 * Challenges older than ten minutes count as absent and are cleared when next read.
 */
package com.lanroza.link.auth

import android.net.Uri
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object SsoCallbackStore {
    /**
     * Ten minutes in milliseconds (600,000); isExpired uses a strict greater-than, so a challenge
     * aged exactly 600,000 ms still counts.
     */
    private const val CHALLENGE_TTL_MS = 10 * 60 * 1000L

    private val challengeLock = Any()
    private val pendingCallback = MutableStateFlow<String?>(null)
    private val activeChallenge = MutableStateFlow<SsoLoginChallenge?>(null)

    val callback: StateFlow<String?> = pendingCallback.asStateFlow()

    fun startLogin(clientId: String): SsoLoginChallenge {
        synchronized(challengeLock) {
            val ticketVerifier = generateTicketVerifier()
            val challenge = SsoLoginChallenge(
                clientId = clientId.trim(),
                state = UUID.randomUUID().toString(),
                ticketVerifier = ticketVerifier,
                ticketChallenge = sha256Base64Url(ticketVerifier),
                createdAtMillis = System.currentTimeMillis(),
            )
            activeChallenge.value = challenge
            // A new attempt discards any callback left from the previous one, so collectors never
            // see an old redirect alongside the new state.
            pendingCallback.value = null
            return challenge
        }
    }

    /**
     * Expiry is checked lazily: an expired challenge is dropped when read, not by a timer.
     */
    fun activeChallenge(): SsoLoginChallenge? = synchronized(challengeLock) {
        val challenge = activeChallenge.value ?: return null
        if (isExpired(challenge)) {
            activeChallenge.value = null
            return null
        }
        challenge
    }

    fun hasActiveLogin(): Boolean = activeChallenge() != null

    fun isActiveChallenge(expected: SsoLoginChallenge): Boolean = synchronized(challengeLock) {
        val active = activeChallenge.value ?: return false
        if (isExpired(active)) {
            activeChallenge.value = null
            return false
        }
        // Data class equality compares every field, including verifier and creation time, so a
        // recreated challenge with the same state does not match.
        active == expected
    }

    fun consumeIfActive(expected: SsoLoginChallenge): Boolean = synchronized(challengeLock) {
        val active = activeChallenge.value ?: return false
        if (isExpired(active)) {
            activeChallenge.value = null
            // On expiry the pending callback is dropped too, whereas a mismatch leaves both
            // untouched.
            pendingCallback.value = null
            return false
        }
        if (active != expected) return false
        activeChallenge.value = null
        pendingCallback.value = null
        true
    }

    fun isExpectedCallback(uri: Uri?): Boolean = synchronized(challengeLock) {
        val active = activeChallenge.value ?: return false
        val returnedClientId = uri?.getQueryParameter("clientId")?.trim().orEmpty()
        val returnedState = uri?.getQueryParameter("state")?.trim().orEmpty()
        // Blank parameters return before the expiry check, so such a call leaves an expired
        // challenge in place.
        if (returnedClientId.isBlank() || returnedState.isBlank()) return false
        if (isExpired(active)) {
            activeChallenge.value = null
            return false
        }
        returnedClientId == active.clientId && returnedState == active.state
    }

    fun isExpectedPush(clientId: String, state: String): Boolean = synchronized(challengeLock) {
        val active = activeChallenge.value ?: return false
        if (isExpired(active)) {
            activeChallenge.value = null
            return false
        }
        clientId.trim() == active.clientId && state.trim() == active.state
    }

    fun publish(uri: Uri?) {
        // Null or blank URIs are ignored; publish does not consult the active challenge.
        val value = uri?.toString()?.trim().orEmpty()
        if (value.isEmpty()) return
        synchronized(challengeLock) {
            // A pending callback is only replaced by one of equal or higher priority.
            val currentPriority = pendingCallback.value?.let { currentValue ->
                runCatching { Uri.parse(currentValue) }.getOrNull()?.let { callbackPriority(it) }
            } ?: 0
            // Example: a pending ticket callback (2) is kept when an error callback (1) arrives,
            // while a second ticket callback replaces it; an unparseable stored value counts as 0.
            if (callbackPriority(uri) >= currentPriority) {
                pendingCallback.value = value
            }
        }
    }

    fun clearPendingCallback(expectedValue: String? = null) {
        synchronized(challengeLock) {
            // Passing a previously read value clears only if no newer callback was published in
            // between.
            if (expectedValue == null || pendingCallback.value == expectedValue) {
                pendingCallback.value = null
            }
        }
    }

    fun clear() {
        synchronized(challengeLock) {
            activeChallenge.value = null
            pendingCallback.value = null
        }
    }

    private fun isExpired(challenge: SsoLoginChallenge): Boolean =
        System.currentTimeMillis() - challenge.createdAtMillis > CHALLENGE_TTL_MS

    // Ticket callbacks rank above error callbacks, which rank above anything else.
    private fun callbackPriority(uri: Uri?): Int = when {
        !uri?.getQueryParameter("ticket")?.trim().isNullOrEmpty() -> 2
        !uri?.getQueryParameter("error")?.trim().isNullOrEmpty() -> 1
        else -> 0
    }

    /**
     * 32 random bytes give a 43-character unpadded URL-safe Base64 string.
     */
    private fun generateTicketVerifier(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(
            bytes,
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )
    }

    /**
     * The 32-byte SHA-256 digest of the verifier's UTF-8 bytes also encodes to 43 characters.
     */
    private fun sha256Base64Url(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return Base64.encodeToString(
            digest.digest(value.toByteArray(Charsets.UTF_8)),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )
    }
}
