package com.lanroza.link.auth

import android.net.Uri
import com.lanroza.link.R
import com.lanroza.link.network.LanroZaPushSocket
import com.lanroza.link.network.StandInService
import com.lanroza.link.ui.utils.ProfilePrefs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanroZaSsoApiTest {
    @get:Rule
    val service = StandInService()
    private val context get() = service.context

    @Test
    fun thePushedTicketIsExchangedOnceWithTheVerifierAndLogoutEndsTheSession() = runBlocking {
        LanroZaPushSocket.connect()
        withTimeout(10_000) { while (!service.server.hasPushClient(LanroZaPushSocket.clientId)) kotlinx.coroutines.delay(20) }
        val challenge = SsoCallbackStore.startLogin(LanroZaPushSocket.clientId)
        service.submitLogin(challenge, "owner@example.com")

        val callback = Uri.parse(withTimeout(10_000) { SsoCallbackStore.callback.first { it != null } })
        assertTrue(LanroZaSsoApi.isCallbackUri(callback))
        assertTrue(SsoCallbackStore.isExpectedCallback(callback))
        val ticket = callback.getQueryParameter("ticket")!!
        val wrongVerifier = runCatching { LanroZaSsoApi.exchangeTicket(ticket, "not-the-verifier", challenge.clientId, challenge.state) }
        assertEquals("ticket verifier does not match", wrongVerifier.exceptionOrNull()?.message)

        val result = LanroZaSsoApi.exchangeTicket(ticket, challenge.ticketVerifier, challenge.clientId, challenge.state)
        assertEquals("owner@example.com", result.user.email)
        val reused = runCatching { LanroZaSsoApi.exchangeTicket(ticket, challenge.ticketVerifier, challenge.clientId, challenge.state) }
        assertEquals("ticket is invalid or used", reused.exceptionOrNull()?.message)
        val profile = LanroZaUserApi.applyLoginSession(context, result)
        assertTrue(profile.loggedIn)
        assertEquals(result.user.uuid, LanroZaUserApi.syncCurrentUser(context)!!.userUuid)

        LanroZaSsoApi.logout(profile.accessToken, profile.refreshToken)
        val afterLogout = runCatching { LanroZaUserApi.syncCurrentUser(context) }.exceptionOrNull()
        assertEquals(context.getString(R.string.auth_error_session_expired), afterLogout?.message)
        assertFalse(ProfilePrefs.profile.value.loggedIn)
    }
}
