/*
 * Checks how Screen maps routes to bottom-bar positions and picks the slide direction between
 * tabs.
 */
package com.lanroza.link.navigation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ScreenTest {
    @Test
    fun aMissingRouteOrOneOutsideTheBarCountsAsDevices() {
        // Null and a route that is not in the bar both land on index 0.
        assertEquals(0, Screen.getScreenIndex(null))
        assertEquals(0, Screen.getScreenIndex(Screen.Settings.route))
    }

    @Test
    fun slidesFromTheRightOnlyTowardsALaterTab() {
        // Only a move to a higher index slides from the right; moving back or staying on the same
        // tab does not.
        assertTrue(Screen.shouldSlideFromRight(Screen.Devices.route, Screen.Profile.route))
        assertFalse(Screen.shouldSlideFromRight(Screen.Profile.route, Screen.EQ.route))
        assertFalse(Screen.shouldSlideFromRight(Screen.EQ.route, Screen.EQ.route))
    }
}
