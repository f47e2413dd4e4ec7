/*
 * Checks that saveRegionSelection commits a known region and closes the sheet, and that it
 * replaces an unknown region with cn_mainland. It also checks that the stored region reaches the
 * region parameter of buildAuthorizeUrl.
 */
package com.lanroza.link.ui.screens.profile

import androidx.compose.runtime.mutableStateOf
import com.lanroza.link.auth.LanroZaSsoApi
import com.lanroza.link.network.StandInService
import com.lanroza.link.ui.utils.ProfilePrefs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The region helper runs logged out, so its local branch is taken. */
@RunWith(RobolectricTestRunner::class)
class ProfileSettingsRulesTest {
    @get:Rule
    val service = StandInService()
    private val context get() = service.context

    @Test
    fun anUnknownRegionFallsBackToMainlandAndTheRegionGoesToTheAuthorizeUrl() {
        val temp = mutableStateOf("hk_mo_tw_overseas")
        val selected = mutableStateOf("cn_mainland")
        val sheet = mutableStateOf(true)
        // The temporary choice is copied into selected and the sheet is closed.
        runBlocking { saveRegionSelection(context, temp, selected, sheet, "failed") }
        assertEquals("hk_mo_tw_overseas", selected.value)
        assertFalse(sheet.value)
        // hk_mo_tw_overseas is sent as region=OVERSEAS.
        assertTrue(LanroZaSsoApi.buildAuthorizeUrl("c", ProfilePrefs.load(context).regionId).endsWith("region=OVERSEAS"))

        temp.value = "somewhere"
        // An unrecognised id is not kept: cn_mainland is stored instead and sent as region=CN.
        runBlocking { saveRegionSelection(context, temp, selected, sheet, "failed") }
        assertEquals("cn_mainland", selected.value)
        assertTrue(LanroZaSsoApi.buildAuthorizeUrl("c", ProfilePrefs.load(context).regionId).endsWith("region=CN"))
    }
}
