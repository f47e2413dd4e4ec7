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
    private val context get() = service.context

    @Test
    fun devicePreferencesAreKeptPerUserAndDevice() = runBlocking {
        assertNull(LanroZaUserApi.getDevicePreference(context, "GS35-0001"))
        service.signIn("owner@example.com")
        assertEquals(LanroZaDevicePreference("GS35-0001", "", null), LanroZaUserApi.getDevicePreference(context, "GS35-0001"))
        LanroZaUserApi.updateDevicePreference(context, "GS35-0001", customName = " Desk amp ")
        val updated = LanroZaUserApi.updateDevicePreference(context, "GS35-0001", selectedEq = 3)
        assertEquals(LanroZaDevicePreference("GS35-0001", "Desk amp", 3), updated)
        assertEquals(updated, LanroZaUserApi.getDevicePreference(context, "GS35-0001"))
        assertEquals(LanroZaDevicePreference("GS35-0002", "", null), LanroZaUserApi.getDevicePreference(context, "GS35-0002"))

        service.signIn("other@example.com")
        assertEquals(LanroZaDevicePreference("GS35-0001", "", null), LanroZaUserApi.getDevicePreference(context, "GS35-0001"))
    }

    @Test
    fun profileChangesAreSavedOnTheServerAndInTheStoredProfile() = runBlocking {
        service.signIn("owner@example.com")
        LanroZaUserApi.updateNickname(context, " Ann ")
        LanroZaUserApi.updateBio(context, "Listens late")
        LanroZaUserApi.updateSalutation(context, "ms")
        LanroZaUserApi.updateIdentity(context, "kol")
        LanroZaUserApi.updateAppSettings(context, languageTag = "en-GB", regionId = "hk_mo_tw_overseas")
        val refused = runCatching { LanroZaUserApi.updateSalutation(context, "dr") }
        assertEquals("salutation must be one of mr, ms", refused.exceptionOrNull()?.message)

        ProfilePrefs.update(context) { it.copy(nickname = "stale", bio = "stale") }
        val synced = LanroZaUserApi.syncCurrentUser(context)!!
        assertEquals(
            listOf("Ann", "Listens late", "ms", "kol", "en", "hk_mo_tw_overseas"),
            listOf(synced.nickname, synced.bio, synced.salutation, synced.identity, synced.languageTag, synced.regionId),
        )
        assertEquals(synced, ProfilePrefs.profile.value)
    }

    @Test
    fun feedbackIsStoredForTheSignedInUserOnly() = runBlocking {
        val signedOut = runCatching { LanroZaUserApi.submitFeedback(context, "The volume slider is great", "") }
        assertEquals(context.getString(R.string.auth_error_login_required), signedOut.exceptionOrNull()?.message)
        val profile = service.signIn("owner@example.com")
        val tooShort = runCatching { LanroZaUserApi.submitFeedback(context, "  short  ", "") }
        assertEquals(context.getString(R.string.feedback_content_too_short), tooShort.exceptionOrNull()?.message)

        LanroZaUserApi.submitFeedback(context, " The volume slider is great ", "owner@example.com")
        val stored = service.server.feedbacks.single()
        assertEquals("The volume slider is great", stored.getString("content"))
        assertEquals("owner@example.com", stored.getString("contact"))
        assertEquals(profile.userUuid, stored.getString("userUuid"))
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedBeforeTheRequest() = runBlocking {
        val before = service.signIn("owner@example.com")
        service.server.advanceClock(3_601)
        ProfilePrefs.update(context) { it.copy(accessTokenExpiresAtMillis = System.currentTimeMillis() - 1) }
        assertEquals("owner", LanroZaUserApi.syncCurrentUser(context)!!.nickname)
        val after = ProfilePrefs.profile.value
        assertNotEquals(before.accessToken, after.accessToken)
        assertNotEquals(before.refreshToken, after.refreshToken)
        assertTrue(after.accessTokenExpiresAtMillis > System.currentTimeMillis() + 3_000_000)
    }

    @Test
    fun aRejectedAccessTokenIsRefreshedAndTheRequestRetriedOnce() = runBlocking {
        val before = service.signIn("owner@example.com")
        service.server.advanceClock(3_601)
        assertEquals(LanroZaDevicePreference("GS35-0001", "", null), LanroZaUserApi.getDevicePreference(context, "GS35-0001"))
        val refreshed = ProfilePrefs.profile.value
        assertNotEquals(before.accessToken, refreshed.accessToken)

        service.server.advanceClock(3_601)
        assertTrue(LanroZaPeqApi.queryMineConfigs(context, "LanroZa GS35").isEmpty())
        assertNotEquals(refreshed.accessToken, ProfilePrefs.profile.value.accessToken)
        assertTrue(ProfilePrefs.profile.value.loggedIn)
    }

    @Test
    fun aRefreshRejectedWith401EndsTheSession() = runBlocking {
        service.signIn("owner@example.com")
        service.server.advanceClock(31L * 24 * 3600)
        val failure = runCatching { LanroZaUserApi.syncCurrentUser(context) }.exceptionOrNull()
        assertEquals(context.getString(R.string.auth_error_session_expired), failure?.message)
        assertFalse(ProfilePrefs.profile.value.loggedIn)
        assertNull(LanroZaEncryptedSessionStore.load(context))
    }
}
