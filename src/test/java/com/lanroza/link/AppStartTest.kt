/*
 * Starts the app with the device plugged in, checks the Devices tab, then walks each bottom-bar
 * tab checking its text.
 */
package com.lanroza.link

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Job 1: the launcher's first screen and the bottom bar. */
class AppStartTest : AppTest() {
    @Test
    fun launcherShowsTheDeviceOnTheDevicesTabAndTheBarSwitchesTabs() {
        waitForText("LanroZa GS35")
        waitForText("Connected via USB")
        tap("EQ")
        waitForText("Official")
        tap("Me")
        waitForText("Log In")
        tap("Service")
        waitFor { ShadowToast.getTextOfLatestToast() == "Coming soon" }
        // Service only raises a toast, so the Me tab's Log In stays on screen.
        assertEquals(true, shows("Log In"))
        tap("Devices")
        waitForText("Connected via USB")
    }
}
