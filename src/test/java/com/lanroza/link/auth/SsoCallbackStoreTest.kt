/*
 * Checks the single-login SSO state kept in SsoCallbackStore. It covers how startLogin derives a
 * verifier, a challenge and a state, and which callback URIs and pushes count as answers to the
 * live challenge. It also covers when that challenge stops being live. Every test starts a login,
 * so the store is cleared after each test to keep one test's challenge or pending callback out of
 * the next.
 */
package com.lanroza.link.auth

import android.net.Uri
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SsoCallbackStoreTest {
    @After
    fun clearStore() = SsoCallbackStore.clear()

    /**
     * Builds a callback URI with the same builder the app uses, with a ticket by default and no
     * error, so each test changes only the client id, state or outcome it is probing.
     */
    private fun callback(clientId: String?, state: String?, ticket: String? = "ticket-1", error: String? = null): Uri =
        LanroZaSsoApi.buildCallbackUri(ticket = ticket, error = error, clientId = clientId, state = state)

    @Test
    fun challengeIsTheUnpaddedSha256OfTheVerifierAndANewLoginReplacesIt() {
        // The padded client id shows that startLogin trims it before storing it.
        val first = SsoCallbackStore.startLogin(" client-1 ")
        assertEquals("client-1", first.clientId)
        // 43 URL-safe characters is the unpadded Base64 length of 32 bytes.
        assertTrue(first.ticketVerifier.matches(Regex("[A-Za-z0-9_-]{43}")))
        val digest = MessageDigest.getInstance("SHA-256").digest(first.ticketVerifier.toByteArray())
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest), first.ticketChallenge)

        val second = SsoCallbackStore.startLogin("client-1")
        assertNotEquals(first.ticketVerifier, second.ticketVerifier)
        assertNotEquals(first.state, second.state)
        // A second login replaces the first, so the stale challenge can no longer be consumed.
        // Consuming the live one succeeds and leaves no active challenge.
        assertFalse(SsoCallbackStore.consumeIfActive(first))
        assertTrue(SsoCallbackStore.consumeIfActive(second))
        assertNull(SsoCallbackStore.activeChallenge())
    }

    @Test
    fun onlyCallbacksOfTheLiveChallengeMatchAndATicketOutranksAnError() {
        val challenge = SsoCallbackStore.startLogin("client-1")
        val ticket = callback("client-1", challenge.state)
        assertTrue(LanroZaSsoApi.isCallbackUri(ticket))
        assertFalse(LanroZaSsoApi.isCallbackUri(Uri.parse("https://sso/callback?ticket=t")))
        assertTrue(SsoCallbackStore.isExpectedCallback(ticket))
        // A callback must carry both the live state and the same client id. A wrong state, another
        // client or a missing client id is each rejected.
        assertFalse(SsoCallbackStore.isExpectedCallback(callback("client-1", "other-state")))
        assertFalse(SsoCallbackStore.isExpectedCallback(callback("client-2", challenge.state)))
        assertFalse(SsoCallbackStore.isExpectedCallback(callback(null, challenge.state)))
        // Pushes are matched the same way: the client id is trimmed and an empty state is refused.
        assertTrue(SsoCallbackStore.isExpectedPush(" client-1 ", challenge.state))
        assertFalse(SsoCallbackStore.isExpectedPush("client-1", ""))

        SsoCallbackStore.publish(ticket)
        // The error callback for the same state arrives after the ticket and does not replace it.
        SsoCallbackStore.publish(callback("client-1", challenge.state, ticket = null, error = "denied"))
        assertEquals(ticket.toString(), SsoCallbackStore.callback.value)
        // clearPendingCallback clears only when it is given the exact pending value.
        SsoCallbackStore.clearPendingCallback("something else")
        assertEquals(ticket.toString(), SsoCallbackStore.callback.value)
        SsoCallbackStore.clearPendingCallback(ticket.toString())
        assertNull(SsoCallbackStore.callback.value)
    }

    @Test
    fun aChallengeExpiresAfterTenMinutes() {
        val challenge = SsoCallbackStore.startLogin("client-1")
        // The private activeChallenge flow is reached by reflection, so the creation time can be
        // moved back without waiting.
        @Suppress("UNCHECKED_CAST")
        val active = SsoCallbackStore::class.java.getDeclaredField("activeChallenge")
            .apply { isAccessible = true }.get(SsoCallbackStore) as MutableStateFlow<SsoLoginChallenge?>

        // 590,000 ms is ten seconds short of ten minutes, so the challenge still matches.
        val almostTenMinutes = challenge.copy(createdAtMillis = System.currentTimeMillis() - 590_000)
        active.value = almostTenMinutes
        assertTrue(SsoCallbackStore.isExpectedCallback(callback("client-1", challenge.state)))

        // 600,001 ms is one millisecond past ten minutes. After that no challenge is active, and
        // even the earlier copy cannot be consumed.
        active.value = challenge.copy(createdAtMillis = System.currentTimeMillis() - 600_001)
        assertFalse(SsoCallbackStore.isExpectedCallback(callback("client-1", challenge.state)))
        assertNull(SsoCallbackStore.activeChallenge())
        assertFalse(SsoCallbackStore.consumeIfActive(almostTenMinutes))
    }
}
