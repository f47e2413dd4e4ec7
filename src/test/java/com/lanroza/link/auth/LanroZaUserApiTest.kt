package com.lanroza.link.auth

import com.lanroza.link.R
import com.lanroza.link.network.LanroZaPeqApi
import com.lanroza.link.network.StandInService
import com.lanroza.link.ui.utils.ProfilePrefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanroZaUserApiTest {
    @get:Rule
    val service = StandInService()
    /**
     * The service's context, through which the API and ProfilePrefs reach the same stored session.
     */
    private val context get() = service.context

    @Test
    fun anExpiredAccessTokenIsRefreshedBeforeTheRequest() = runBlocking {
        val before = service.signIn("owner@example.com")
        service.server.advanceClock(3_601)
        // The stored expiry is set 1 ms in the past, so the client must see the token as expired
        // before sending.
        ProfilePrefs.update(context) { it.copy(accessTokenExpiresAtMillis = System.currentTimeMillis() - 1) }
        assertEquals("owner", LanroZaUserApi.syncCurrentUser(context)!!.nickname)
        val after = ProfilePrefs.profile.value
        assertNotEquals(before.accessToken, after.accessToken)
        assertNotEquals(before.refreshToken, after.refreshToken)
        // The new expiry lies more than 3,000,000 ms ahead of now.
        assertTrue(after.accessTokenExpiresAtMillis > System.currentTimeMillis() + 3_000_000)
    }

    @Test
    fun aRejectedAccessTokenIsRefreshedAndTheRequestRetriedOnce() = runBlocking {
        val before = service.signIn("owner@example.com")
        service.server.advanceClock(3_601)
        // The local expiry is left alone here, so the server's rejection alone forces the refresh
        // and the retried call returns the empty preference.
        assertEquals(LanroZaDevicePreference("GS35-0001", "", null), LanroZaUserApi.getDevicePreference(context, "GS35-0001"))
        val refreshed = ProfilePrefs.profile.value
        assertNotEquals(before.accessToken, refreshed.accessToken)

        // A second advance makes the refreshed token stale in turn, so the PEQ request refreshes
        // again.
        service.server.advanceClock(3_601)
        assertTrue(LanroZaPeqApi.queryMineConfigs(context, "LanroZa GS35").isEmpty())
        assertNotEquals(refreshed.accessToken, ProfilePrefs.profile.value.accessToken)
        assertTrue(ProfilePrefs.profile.value.loggedIn)
    }

    @Test
    fun aRefreshRejectedWith401EndsTheSession() = runBlocking {
        service.signIn("owner@example.com")
        // 31 days counted in seconds.
        service.server.advanceClock(31L * 24 * 3600)
        val failure = runCatching { LanroZaUserApi.syncCurrentUser(context) }.exceptionOrNull()
        assertEquals(context.getString(R.string.auth_error_session_expired), failure?.message)
        assertFalse(ProfilePrefs.profile.value.loggedIn)
        // The encrypted session store is cleared as well as the logged-in flag.
        assertNull(LanroZaEncryptedSessionStore.load(context))
    }
}
