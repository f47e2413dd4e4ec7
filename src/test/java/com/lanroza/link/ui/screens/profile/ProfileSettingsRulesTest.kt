package com.lanroza.link.ui.screens.profile

import androidx.compose.runtime.mutableStateOf
import com.lanroza.link.R
import com.lanroza.link.auth.LanroZaSsoApi
import com.lanroza.link.network.StandInService
import com.lanroza.link.ui.utils.AppLanguageManager
import com.lanroza.link.ui.utils.ProfilePrefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The settings helpers run logged out, so their local branch is taken; feedback is sent signed in.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileSettingsRulesTest {
    @get:Rule
    val service = StandInService()
    private val context get() = service.context

    @Test
    fun languageTagsMapToTheThreeOffersAndAPickIsAppliedAtOnce() {
        assertEquals(
            listOf("zh-Hant-TW", "zh-Hant-TW", "zh-Hans", "zh-Hans", "en", "zh-Hans"),
            listOf("zh-Hant-HK", "zh-TW", "zh-CN", "zh-Hans", "en-GB", "fr").map(AppLanguageManager::normalizeTag),
        )
        val temp = mutableStateOf("zh-Hant-TW")
        val selected = mutableStateOf("en")
        val sheet = mutableStateOf(true)
        runBlocking { saveLanguageSelection(context, temp, selected, sheet, "failed") }
        assertEquals("zh-Hant-TW", selected.value)
        assertFalse(sheet.value)
        assertEquals("zh-Hant-TW", ProfilePrefs.load(context).languageTag)
        assertEquals("zh-Hant-TW", context.resources.configuration.locales[0].toLanguageTag())

        temp.value = "en"
        runBlocking { saveLanguageSelection(context, temp, selected, sheet, "failed") }
        assertEquals("en", context.resources.configuration.locales[0].toLanguageTag())
    }

    @Test
    fun anUnknownRegionFallsBackToMainlandAndTheRegionGoesToTheAuthorizeUrl() {
        val temp = mutableStateOf("hk_mo_tw_overseas")
        val selected = mutableStateOf("cn_mainland")
        val sheet = mutableStateOf(true)
        runBlocking { saveRegionSelection(context, temp, selected, sheet, "failed") }
        assertEquals("hk_mo_tw_overseas", selected.value)
        assertFalse(sheet.value)
        assertTrue(LanroZaSsoApi.buildAuthorizeUrl("c", ProfilePrefs.load(context).regionId).endsWith("region=OVERSEAS"))

        temp.value = "somewhere"
        runBlocking { saveRegionSelection(context, temp, selected, sheet, "failed") }
        assertEquals("cn_mainland", selected.value)
        assertTrue(LanroZaSsoApi.buildAuthorizeUrl("c", ProfilePrefs.load(context).regionId).endsWith("region=CN"))
    }

    @Test
    fun feedbackUnderTenCharactersStaysInTheFormAndLongerFeedbackIsSent() {
        val submitting = mutableStateOf(true)
        val content = mutableStateOf("  123456789  ")
        val contact = mutableStateOf("owner@example.com")
        val success = mutableStateOf(false)
        val error = mutableStateOf("")
        val failure = mutableStateOf(false)
        service.signIn("owner@example.com")
        runBlocking { submitFeedbackAction(submitting, context, content, contact, success, error, failure) }
        assertEquals(context.getString(R.string.feedback_content_too_short), error.value)
        assertTrue(failure.value)
        assertFalse(submitting.value)
        assertEquals("  123456789  ", content.value)
        assertTrue(service.server.feedbacks.isEmpty())

        content.value = "1234567890"
        runBlocking { submitFeedbackAction(submitting, context, content, contact, success, error, failure) }
        assertTrue(success.value)
        assertEquals("" to "", content.value to contact.value)
        assertEquals("1234567890", service.server.feedbacks.single().getString("content"))
    }
}
