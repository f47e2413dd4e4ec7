/*
 * Drives the app through the service page and the account pages under Me against the test service,
 * checking both what the screens show and what the service has stored. The helpers wrap common
 * steps. mine fetches the user over HTTP with a bearer token and adds the HTTP status to the JSON.
 * linkOf taps until an external activity starts and returns its address. press clicks through the
 * semantics action, and toast waits for the latest toast text.
 */
package com.lanroza.link

import android.app.LocaleManager
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.NavController
import androidx.test.platform.app.InstrumentationRegistry
import com.lanroza.link.auth.SsoCallbackStore
import com.lanroza.link.navigation.Screen
import com.lanroza.link.network.LanroZaPushSocket
import com.lanroza.link.ui.utils.ProfilePrefs
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 13 to 19: the service page and the account pages under "Me", on the stand-in service. */
class AccountJobsTest : AppTest() {
    private val email = "ann@example.com"

    /** The user as the stand-in service holds it, read with [token] (the stored one by default). */
    private fun mine(token: String = ProfilePrefs.load(app).accessToken) = OkHttpClient().newCall(
        Request.Builder().url("${service.server.baseUrl}/api/v1/users/mine").header("Authorization", "Bearer $token").build(),
    ).execute().use { JSONObject(it.body!!.string()).put("status", it.code) }

    /** Taps [text] until the app opens a page outside itself, and gives that page's address. */
    private fun linkOf(text: String): String {
        var link: String? = null
        // waitFor repeats the tap until a started activity appears. Robolectric's
        // nextStartedActivity removes the intent it returns, so each poll sees only activities
        // started since the previous one.
        waitFor { tap(text); link = shadowOf(app).nextStartedActivity?.dataString; link != null }
        return link!!
    }

    /** Clicks [text] as an accessibility service would: on the test's small screen the row lies under the floating bar. */
    private fun press(text: String) {
        // The first node carrying the text is used, and waitForIdle lets the navigation that the
        // click triggers settle.
        compose.onAllNodesWithText(text)[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    private fun backOnPersonalInfo(value: String) = waitFor { shows("Personal Info") && shows(value) }

    private fun toast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    /** The app's NavController: NavHost registers it as an observer of the activity's lifecycle. */
    @Suppress("UNCHECKED_CAST")
    private fun navController(): NavController {
        // This reads the private observerMap field of LifecycleRegistry by reflection, so a
        // renamed field in the lifecycle library would break it.
        val observers = LifecycleRegistry::class.java.getDeclaredField("observerMap").apply { isAccessible = true }
            .get(compose.activity.lifecycle) as Iterable<Map.Entry<Any, Any>>
        // The class-name prefix match also catches nested classes of NavController; the first
        // matching observer is taken, and its NavController-typed field is then read.
        val observer = observers.map { it.key }.first { it.javaClass.name.startsWith(NavController::class.java.name) }
        return observer.javaClass.declaredFields.first { NavController::class.java.isAssignableFrom(it.type) }
            .apply { isAccessible = true }.get(observer) as NavController
    }

    @Test
    fun servicePageOpensTheProductLinksAndShowsMyServicesOnceSignedIn() {
        waitForText("Connected via USB")
        // The bar's Service tab only toasts "Coming soon" and nothing else leads to the page, so the
        // app's own NavController opens the route that NavGraph registers.
        compose.runOnUiThread { navController().navigate(Screen.Service.route) }
        waitForText("Service Center")
        // While signed out, the prompt appears in two places; after sign-in it is gone, as the
        // last assertion checks.
        assertEquals(2, compose.onAllNodesWithText("Log in to access more services").fetchSemanticsNodes().size)
        // Both addresses are built on the test server's base URL.
        assertEquals("${service.server.baseUrl}/manual/gs35.html", linkOf("User Manual"))
        assertEquals("${service.server.baseUrl}/support/gs35.html", linkOf("FAQ"))
        service.signIn(email)
        waitForText("My Services")
        assertTrue(shows("Track Repair") && shows("Request Repair"))
        assertFalse(shows("Log in to access more services"))
    }

    @Test
    fun logInOpensTheSignInPageInACustomTabTakesThePushedTicketAndLogsOut() {
        // The phone has Chrome, which offers Custom Tabs.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("com.android.chrome"),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.android.chrome"; name = "Tabs" } },
        )
        tap("Me")
        tap("Log In")
        waitForText("Opening browser…")
        val page = shadowOf(app).nextStartedActivity
        val challenge = SsoCallbackStore.activeChallenge()!!
        assertEquals("com.android.chrome", page.`package`)
        assertTrue(page.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        // The page's state query parameter must match the active challenge, which is what a
        // callback will later be checked against.
        assertEquals(challenge.state, page.data!!.getQueryParameter("state"))

        // A link back with a ticket the service never gave: the exchange is refused.
        val forged = "vendor-link://sso/callback?ticket=forged&clientId=${challenge.clientId}&state=${challenge.state}"
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, Intent(Intent.ACTION_VIEW, Uri.parse(forged)))
        toast("ticket is invalid or used")
        assertFalse(ProfilePrefs.load(app).loggedIn)

        // The browser's part; the ticket comes back over the push socket.
        waitFor { service.server.hasPushClient(LanroZaPushSocket.clientId) }
        service.submitLogin(challenge, email)
        // The success message appears in a platform dialog, not a Compose one, so its text is read
        // from the android.R.id.message view.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("You are now logged in.", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        ShadowDialog.getLatestDialog().dismiss()
        waitForText("ann, ", substring = true)
        val token = ProfilePrefs.load(app).accessToken
        assertEquals(email, mine(token).getString("email"))

        tap("Log Out")
        waitForText("Log out?")
        // Index 1 is the confirm button in the dialog; index 0 is the row that opened it.
        tap("Log Out", 1)
        waitForText("Log In")
        assertFalse(ProfilePrefs.load(app).loggedIn)
        // The service now answers 401 for the token the test kept, which shows that logging out
        // ended the session on the server, not just in local storage.
        assertEquals(401, mine(token).getInt("status"))
    }

    @Test
    fun personalInfoSavesNicknameBioTitleAndIdentityToTheServer() {
        service.signIn(email)
        tap("Me")
        tap("Personal Info")
        tap("ann")
        val field = compose.onNode(hasSetTextAction())
        // A single space counts as blank, so Save stays disabled.
        field.performTextReplacement(" ")
        compose.onAllNodesWithText("Save")[0].assertIsNotEnabled()
        field.performTextReplacement("Ann Lee")
        tap("Save")
        waitForText("Save Changes")
        // The access token has run out at the service: the save refreshes the session first.
        service.server.advanceClock(3601)
        val expired = ProfilePrefs.load(app).accessToken
        // Index 1 is the Save button inside the "Save Changes" confirmation.
        tap("Save", 1)
        backOnPersonalInfo("Ann Lee")
        // The token stored after the clock moved is replaced by the save, which shows the session
        // was refreshed.
        assertNotEquals(expired, ProfilePrefs.load(app).accessToken)

        tap("Not set")
        compose.onNode(hasSetTextAction()).performTextReplacement("Warm sound")
        tap("Save")
        tap("Save", 1)
        backOnPersonalInfo("Warm sound")
        tap("Mr.")
        tap("Ms.")
        tap("Save")
        waitFor { !shows("Select Title") }
        tap("Hi-Fi Enthusiast")
        tap("Dealer")
        tap("Save")
        waitForText("Dealer")
        val user = mine()
        // Salutation and identity are stored as lowercase codes ("ms", "dealer"), while the
        // screens show their labels.
        assertEquals(listOf("Ann Lee", "Warm sound", "ms", "dealer"), listOf("nickname", "bio", "salutation", "identity").map(user::getString))
        assertTrue(shows("Ms."))
    }

    @Test
    fun settingsApplyAndSyncLanguageAndRegionAndClearTheCache() {
        service.signIn(email)
        // 3 * 1024 * 1024 = 3,145,728 bytes shows as "3.0MB", so the size is counted in units of
        // 1024.
        File(app.cacheDir, "covers.bin").writeBytes(ByteArray(3 * 1024 * 1024))
        tap("Me")
        press("Settings")
        waitForText("3.0MB")
        // The bar hides on the sub-page and is back on Me.
        assertFalse(shows("EQ"))
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitForText("EQ")
        press("Settings")
        waitForText("3.0MB")
        assertTrue(shows("V1.0.0-beta"))
        tap("Region")
        tap("Global")
        tap("Confirm")
        waitFor { !shows("Select Region") }
        tap("Clear Cache")
        tap("Confirm")
        waitForText("0B")
        assertFalse(File(app.cacheDir, "covers.bin").exists())
        tap("Language")
        tap("Traditional Chinese")
        tap("Confirm")
        // The locale is polled until the app has applied the chosen tag; the server record is then
        // checked for both the language tag and the region id.
        waitFor { app.resources.configuration.locales[0].toLanguageTag() == "zh-Hant-TW" }
        val user = mine()
        assertEquals(listOf("zh-Hant-TW", "hk_mo_tw_overseas"), listOf("languageTag", "regionId").map(user::getString))

        // Logging out goes back to the system's language and keeps no language of the app's own.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        tap("Log Out")
        tap("Log Out", 1)
        waitFor { app.resources.configuration.locales[0].toLanguageTag() == "en" }
        // An empty application-locales list means the app follows the system language again.
        assertTrue(app.getSystemService(LocaleManager::class.java)!!.applicationLocales.isEmpty)
    }

    @Test
    fun feedbackAsksToLogInThenRefusesShortTextAndSendsTheRest() {
        tap("Me")
        press("Feedback")
        // While signed out, Feedback only shows a toast, and no form opens.
        toast("Please log in to send feedback.")
        service.signIn(email)
        waitForText("Personal Info")
        press("Feedback")
        val content = compose.onAllNodes(hasSetTextAction())
        // Ten characters at the least, not counting the spaces around them.
        content[0].performTextReplacement("  Too quiet  ")
        content[1].performTextReplacement("ann@example.com")
        tap("Submit")
        waitForText("Please enter at least 10 characters.")
        tap("OK")
        content[0].performTextReplacement("Too quiet!")
        tap("Submit")
        waitForText("Thank you! We have received your feedback.")
        // single() fails unless exactly one feedback is stored, so the refused attempt left no
        // record.
        val sent = service.server.feedbacks.single()
        assertEquals(listOf("Too quiet!", "ann@example.com", mine().getString("uuid")), listOf("content", "contact", "userUuid").map(sent::getString))
        tap("Done")
        // Done pops back to Me, where the signed-in Personal Info row is shown.
        waitForText("Personal Info")
    }

    @Test
    fun aboutShowsTheVersionAndOpensTheAgreementAndPolicy() {
        tap("Me")
        tap("About")
        waitForText("Version 1.0.0-beta")
        assertEquals("https://www.vendor.example/user-agreement/", linkOf("User Agreement"))
        assertEquals("https://www.vendor.example/privacy-policy/", linkOf("Privacy Policy"))
    }

    @Test
    fun meOpensContactRetailerAndAccountSecurityPages() {
        tap("Me")
        // Account Security is hidden while signed out and appears once signIn has taken effect.
        assertFalse(shows("Account Security"))
        assertEquals("https://www.vendor.example/en/contact/", linkOf("Contact Us"))
        assertEquals("https://www.vendor.example/en/how-to-order/", linkOf("Find a Retailer"))
        service.signIn(email)
        waitForText("Account Security")
        assertEquals("https://accounts.vendor.example/user", linkOf("Account Security"))
    }
}
