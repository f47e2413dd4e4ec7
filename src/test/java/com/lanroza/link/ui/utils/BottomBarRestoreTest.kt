package com.lanroza.link.ui.utils

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.navigation.NavHostController
import androidx.test.core.app.ApplicationProvider
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BottomBarRestoreTest {
    private val compose = createComposeRule()

    // The compose rule's host activity is not in the app's manifest, so it is registered first.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    @Test
    fun barComesBackOnTheTabAfterSubPagesArePopped() {
        lateinit var nav: NavHostController
        lateinit var bar: MutableState<Boolean>
        compose.setContent {
            nav = rememberNavController()
            bar = rememberBottomBarVisibility()
            ProvideBottomBarVisibility(bar) {
                NavHost(nav, startDestination = "devices") {
                    composable("devices") { Text("devices") }
                    composable("profile") { entry -> RestoreBottomBarOnReturn(entry); Text("profile") }
                    composable("settings") { HideBottomBarOnEnter(nav); Text("settings") }
                    composable("editor") { HideBottomBarOnEnter(nav); Text("editor") }
                }
            }
        }
        fun go(action: () -> Unit) {
            compose.runOnIdle(action)
            compose.waitForIdle()
        }
        go { nav.navigate("profile") }
        go { nav.navigate("settings") }
        assertFalse(bar.value)
        go { nav.popBackStack() }
        assertTrue("bar after Profile -> Settings -> back", bar.value)

        go { nav.navigate("settings") }
        go { nav.navigate("editor") }
        go { nav.popBackStack() }
        assertFalse(bar.value)
        go { nav.popBackStack() }
        assertTrue("bar after a nested sub-page and two backs", bar.value)
    }
}
