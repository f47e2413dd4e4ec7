package com.lanroza.link.navigation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ScreenTest {
    @Test
    fun tabsKeepTheBarOrderAndOtherRoutesCountAsDevices() {
        assertEquals(
            listOf(0, 1, 2, 3),
            listOf(Screen.Devices, Screen.EQ, Screen.Service, Screen.Profile).map { Screen.getScreenIndex(it.route) },
        )
        assertEquals(0, Screen.getScreenIndex(null))
        assertEquals(0, Screen.getScreenIndex(Screen.Settings.route))
        assertEquals("device_detail/abc", Screen.DeviceDetail.createRoute("abc"))
    }

    @Test
    fun slidesFromTheRightOnlyTowardsALaterTab() {
        assertTrue(Screen.shouldSlideFromRight(Screen.Devices.route, Screen.Profile.route))
        assertFalse(Screen.shouldSlideFromRight(Screen.Profile.route, Screen.EQ.route))
        assertFalse(Screen.shouldSlideFromRight(Screen.EQ.route, Screen.EQ.route))
    }
}
