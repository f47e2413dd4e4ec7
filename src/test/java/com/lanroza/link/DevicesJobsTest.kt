package com.lanroza.link

import android.media.AudioAttributes
import android.media.AudioManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.Lifecycle
import com.lanroza.link.auth.LanroZaUserApi
import com.lanroza.link.network.LanroZaEnvironment
import com.lanroza.link.ui.screens.devices.applySceneModePeqPreset
import com.lanroza.link.ui.screens.devices.resolveSceneModeFromPeq
import com.lanroza.link.ui.utils.CachedDeviceRuntimeSettings
import com.lanroza.link.ui.utils.readCachedDeviceRuntimeSettings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandInFirmware
import standin.StandInSpvDevice

/** Jobs 2 to 5, 7 and 8 on the stand-in GS35, which shows the 3D view, signed in. */
@OptIn(ExperimentalTestApi::class)
class DevicesJobsTest : AppTest() {
    /**
     * The rule chain calls this after the device is attached and before the compose rule launches
     * MainActivity, so the session and the stored name are already there when the app first reads
     * them.
     */
    override fun beforeLaunch() {
        service.signIn("listener@example.com")
        // Named on another phone: the preference is the account's, under the device's key.
        val key = with(StandInSpvDevice) { "$VENDOR_ID:$PRODUCT_ID:$SERIAL:$MANUFACTURER:$PRODUCT" }
        // runBlocking finishes the cloud write before launch; the key is the five StandInSpvDevice
        // constants joined by colons.
        runBlocking { LanroZaUserApi.updateDevicePreference(app, key, customName = "Cloud Name") }
    }

    /**
     * Each call is a blocking request for the key the app reports for its current device; it sits
     * inside waitFor polls, so it is repeated until the condition holds, and callers allow a null
     * result.
     */
    private fun preference() = runBlocking { LanroZaUserApi.getDevicePreference(app, usb.currentDeviceCacheKey) }

    @Test
    fun job2_theDeviceIsOpenedAndADetachLeavesTheEmptyState() {
        waitForText("Connected via USB")
        assertTrue(usb.isConnected)
        // Something was sent to the device once it was opened, not only a connection made.
        assertTrue(device.received.isNotEmpty())
        device.detach()
        waitForText("No device connected")
        assertFalse(usb.isConnected)
    }

    @Test
    fun job3_theHeaderShowsTheCloudNameAndPlayback() {
        waitForText("Cloud Name")
        assertTrue(shows("Connected via USB") && shows("Not playing"))
        val media = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build()
        // One active media-usage playback is reported to the shadow AudioManager with its
        // listeners notified; the header must then change from Not playing to Playing.
        shadowOf(app.getSystemService(AudioManager::class.java)).setActivePlaybackConfigurationsFor(listOf(media), true)
        waitForText("Playing")
    }

    @Test
    fun job4_renameGoesToTheCloudPreference() {
        waitForText("Cloud Name")
        // A blank name ends the edit and keeps the old one; the next edit opens and saves.
        for (name in listOf("   ", "Desk DAC")) {
            // Each pass opens the edit field again, replaces its text and submits it with the
            // keyboard action.
            compose.onNodeWithContentDescription("Edit").performClick()
            compose.onNode(hasSetTextAction()).performTextReplacement(name)
            compose.onNode(hasSetTextAction()).performImeAction()
            compose.waitForIdle()
            // For the blank name isNotBlank is false, so the old Cloud Name must still show; for
            // Desk DAC this passes at once and the save is checked by the two waits below.
            assertTrue(name.isNotBlank() || shows("Cloud Name"))
        }
        // The name must reach the account's preference, polled over the network, and then show on
        // screen.
        waitFor { preference()?.customName == "Desk DAC" }
        waitForText("Desk DAC")
    }

    @Test
    fun job5_theVolumeSliderSetsTheDacAndTheSystemVolume() {
        waitForText("Volume")
        // Messages before this index are left out of writes(from).
        val from = device.received.size
        val audio = app.getSystemService(AudioManager::class.java)!!
        // The system music volume before the swipe, for the rise checked at the end.
        val before = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        compose.onNodeWithText("Sound Scene").performScrollTo()
        // A 120 px rightward drag across the centre of the Volume card's parent, 85 px above its
        // bottom, over 300 ms.
        compose.onNodeWithText("Volume").onParent()
            .performTouchInput { swipe(Offset(centerX - 60f, bottom - 85f), Offset(centerX + 60f, bottom - 85f), 300) }
        // writesSince formats bytes as upper-case hex joined by single spaces, so this prefix
        // compares the first three bytes of any one write.
        waitFor { writes(from).any { it.startsWith("4B 01 07") } }
        // The same swipe must also raise the phone's music stream volume.
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > before)
    }

    @Test
    fun job7_aScenePresetAfterItsNoticeGoesToTheDeviceAndTheCloud() {
        waitForText("Sound Scene")
        val from = device.received.size
        compose.onNodeWithText("Ear Monitor").performScrollTo()
        // Lazy lists expose scroll-to-index, so excluding them leaves the plain scrollable row
        // that holds Standard; the swipe drags it 140 px to the right.
        compose.onNode(hasScrollToIndexAction().not() and hasScrollAction() and hasAnyChild(hasText("Standard")))
            .performTouchInput { swipeRight(startX = centerX - 40f, endX = centerX + 100f, durationMillis = 400) }
        waitForText("Got it")
        tap("Got it")
        // Both must hold in one poll: exactly eight writes with this prefix and a selected EQ
        // saved in the preference.
        waitFor { writes(from).count { it.startsWith("4B 01 09") } == 8 && preference()?.selectedEq != null }
        assertEquals(3, preference()?.selectedEq)
    }

    @Test
    fun theSceneIsReadBackFromTheDevicePeqAndAnythingElseIsCustom() {
        waitForText("Connected via USB")
        // Each named preset written to the device must be read back from the device PEQ under the
        // same name.
        listOf("standard", "bass", "super_bass", "spatial").forEach { mode ->
            applySceneModePeqPreset(usb, mode)
            assertEquals(mode, resolveSceneModeFromPeq(usb.spvPeq))
        }
        // A preamp, or one band off by half a dB, is no preset.
        val bass = doubleArrayOf(2.0, 1.6, 1.2, 0.6, 0.2, 0.0, -0.2, -0.4)
        // Indices 0 to 7, these frequencies, the gains above, 0.71 and 2 for every band; the two
        // calls below differ only in the last argument and in one gain.
        val freqs = intArrayOf(31, 62, 125, 250, 500, 1000, 2000, 4000)
        // Only the last argument, -2.0 here, sets this profile apart from the next one before its
        // band is changed.
        usb.applySpvPeqProfile(IntArray(8) { it }, freqs, bass, DoubleArray(8) { 0.71 }, IntArray(8) { 2 }, -2.0)
        assertEquals("custom", resolveSceneModeFromPeq(usb.spvPeq))
        // Band 3 goes from 0.6 to 1.1 dB while the last argument is 0.0 again, and the result must
        // still be custom.
        bass[3] += 0.5
        usb.applySpvPeqProfile(IntArray(8) { it }, freqs, bass, DoubleArray(8) { 0.71 }, IntArray(8) { 2 }, 0.0)
        assertEquals("custom", resolveSceneModeFromPeq(usb.spvPeq))
        // No PEQ read gives null, not custom.
        assertNull(resolveSceneModeFromPeq(null))
    }

    @Test
    fun job8_3dModePresetGainAndEarMonitorReachTheDevice() {
        waitForText("3D Mode")
        val from = device.received.size
        // Index 0 is taken to be the 3D Mode switch; the 3D Preset card showing next confirms it.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        waitForText("3D Preset")
        tap("Movie")
        // tap matches whole text, so 2 below picks a different node from -2.
        tap("-2")
        // The device takes no positive gain: the step is refused and the card rolls back.
        tap("2")
        // The refused step is reported by toast, and the card must go on showing -2 dB.
        waitFor { ShadowToast.getTextOfLatestToast() == "3D gain must be between -4 and 0." }
        assertTrue(shows("-2 dB"))
        // Index 1 is taken as the Ear Monitor switch, checked by the final assertion.
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        waitFor { writes(from).size >= 4 }
        // Exactly four writes in this order, so the refused +2 step sent nothing to the device.
        assertEquals(listOf("4B 01 22 01 01", "4B 01 23 01 02", "4B 01 24 01 FE", "4B 01 60 01 01"), writes(from))
        assertTrue(usb.is3dModeEnabled && usb.isEarMonitorEnabled)
    }
}

/** Jobs 6, 9 and 10 on a GS30, whose page shows the basic cards and the way to the advanced settings. */
@OptIn(ExperimentalTestApi::class)
class BasicDeviceJobsTest : AppTest(product = "LanroZa GS30") {
    /**
     * Two images packed into the 1.3.0 package and compared with what the device is flashed;
     * toByte wraps, so the first holds 0 to 255 repeating, index 300 giving 44.
     */
    private val bins = listOf(ByteArray(700) { it.toByte() }, ByteArray(300) { 5 })

    /**
     * The server's id for the GS30 product, set in beforeLaunch and used by the last test to add
     * another config.
     */
    private lateinit var gs30: String

    override fun beforeLaunch() {
        // Added before launch, so the catalogue already holds the product and both configs when
        // the app first looks them up.
        gs30 = service.server.addProduct("GS30", "LanroZa GS30")
        // The 1.2.0 entry carries notes and a release time and is expected in the release history
        // of job10.
        service.server.addOtaConfig(gs30, "1.2.0", ByteArray(64) { 1 }, "First release", "2026-01-10T08:00:00Z")
        // The newest config, whose package StandInFirmware.build makes from the two images.
        service.server.addOtaConfig(gs30, "1.3.0", StandInFirmware.build(*bins.toTypedArray()), "Faster start")
    }

    @Test
    fun job6_outputModeLedFilterAndGainsAreWrittenSavedAndReappliedOnReconnect() {
        // Class H Output is what the card shows at first; the tap below switches it to Class AB
        // Output.
        waitForText("Class H Output")
        val from = device.received.size
        tap("Class H Output")
        waitForText("Class AB Output")
        // Index 0 is the first toggleable on the GS30 page, scrolled into view before the click.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        // The filter card steps through the five filters and wraps to the first.
        listOf("Fast Roll-off, Low Latency", "Fast Roll-off, Phase Compensated", "Slow Roll-off, Low Latency",
            "Slow Roll-off, Phase Compensated", "Non-Oversampling", "Fast Roll-off, Low Latency").zipWithNext().forEach { (current, next) ->
            tap(current)
            // zipWithNext turns the six names into five pairs, so five taps are made and the last
            // one wraps from Non-Oversampling back to Fast Roll-off, Low Latency.
            waitForText(next)
        }
        // Headphone "Medium" and mic "Low" are what the device holds, so tapping them sends nothing.
        tap("Medium")
        // Index 0 and 1 pick the first and second node whose whole text is Low.
        tap("Low", 0)
        tap("Low", 1)
        // Sixteen writes after the Medium and Low taps, eighteen after High; the waits keep each
        // count from being read while messages are still arriving.
        waitFor { writes(from).size == 16 }
        tap("High", 0)
        waitFor { writes(from).size == 18 }
        // The nine other writes in order: the five filter taps end in 02, 03, 04, 05 and 01.
        assertEquals(listOf("4B 01 1D 01 01", "4B 01 18 01 00") + listOf(2, 3, 4, 5, 1).map { "4B 01 11 01 0$it" } +
            listOf("4B 01 19 01 02", "4B 01 02 02 00 01"), writes(from).filter { it != "4B 01 04 00" })
        // 4B 01 04 00 makes up the other nine of the eighteen.
        assertEquals(9, writes(from).count { it == "4B 01 04 00" })

        // The settings read back are cached, and another GS30 opened by the app gets them written back.
        val cached = CachedDeviceRuntimeSettings(ledEnabled = false, presetDacGain = 2, adcGain = 1.0, cs43131WorkingMode = 1, cs43131FilterType = 1)
        // Also waits until no thread named DeviceInfoRefresh exists, so the detach below comes
        // after it ends and the cache holds the values read back.
        waitFor {
            Thread.getAllStackTraces().keys.none { it.name == "DeviceInfoRefresh" } &&
                readCachedDeviceRuntimeSettings(app, usb.currentDeviceCacheKey) == cached
        }
        device.detach()
        waitForText("No device connected")
        device = StandInSpvDevice.attach(app, "LanroZa GS30")
        // Pausing and resuming the activity, as when returning to the app.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor { writes(0).size == 5 }
        // The cached values come back as five writes in this order, a different order from the one
        // in which they were first set.
        assertEquals(listOf("4B 01 18 01 00", "4B 01 19 01 02", "4B 01 02 02 00 01", "4B 01 1D 01 01", "4B 01 04 00"), writes(0))
    }

    @Test
    fun job9_advancedSettingsShowTheDeviceResetItAndSwitchTheServer() {
        tap("Advanced Settings")
        waitForText("V1.2.0")
        assertTrue(shows("LanroZa GS30") && shows("GS35A0001"))
        tap("Switch Environment")
        compose.onNode(hasSetTextAction()).performTextReplacement("127.0.0.1:9")
        tap("Save")
        assertEquals("http://127.0.0.1:9", LanroZaEnvironment.currentBaseUrl())
        LanroZaEnvironment.setOverride(app, service.server.baseUrl)
        // The LED is switched off directly through UsbCommunication before from is taken, so the
        // reset can be seen turning it on.
        usb.spvLedSwitch(0)
        val from = device.received.size
        tap("Factory Reset")
        waitForText("Reset to factory settings?")
        tap("Reset")
        // The reset gets a longer wait than the default 10 s.
        waitForText("Reset Complete", timeoutMs = 15_000)
        // The reset sends exactly one write, and afterwards the LED reads as enabled again.
        assertEquals(listOf("4B 01 17 01 01"), writes(from))
        assertTrue(usb.isSpvLedEnabled)
    }

    @Test
    fun job10_theLatestFirmwareIsWrittenThroughUpdateModeAndTheHistoryListsAll() {
        tap("Advanced Settings")
        tap("Firmware Upgrade")
        // The newest config, 1.3.0, is offered with its notes.
        waitForText("1.3.0")
        assertTrue(shows("Faster start", substring = true))
        val from = device.received.size
        tap("Upgrade")
        waitFor(30_000) { shows("Upgrade Complete") }
        // Only one message with 0x01 as its second byte goes out during the upgrade; the images
        // themselves are checked through device.flashed.
        assertEquals(listOf("4B 01 FF 00"), writes(from))
        // Each image packed by StandInFirmware.build must arrive unchanged and in order.
        bins.forEachIndexed { i, bin -> assertArrayEquals(bin, device.flashed[i].data.toByteArray()) }
        // No spv_upgrade_ file is left in the cache; isNullOrEmpty also covers listFiles returning
        // null.
        assertTrue(app.cacheDir.listFiles { file -> file.name.startsWith("spv_upgrade_") }.isNullOrEmpty())
        compose.onNodeWithContentDescription("Release Notes").performClick()
        // The history lists the older 1.2.0 with its notes as well as 1.3.0.
        waitFor { shows("1.2.0") && shows("First release") }
        assertTrue(compose.onAllNodesWithText("1.3.0").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun aPackageThatDoesNotParseShowsItsMessageAndOffersTheUpgradeAgain() {
        // Added after launch: 64 bytes of 1 that were not made by StandInFirmware.build.
        service.server.addOtaConfig(gs30, "1.4.0", ByteArray(64) { 1 })
        tap("Advanced Settings")
        tap("Firmware Upgrade")
        waitForText("1.4.0")
        tap("Upgrade")
        // A toast must appear and the exact text Upgrade show again, so the button is offered anew
        // after the failure.
        waitFor(30_000) { ShadowToast.getTextOfLatestToast() != null && shows("Upgrade") }
        assertEquals("Could not read the firmware package.", ShadowToast.getTextOfLatestToast())
        // The cache is cleared of spv_upgrade_ files after a failure too.
        assertTrue(app.cacheDir.listFiles { file -> file.name.startsWith("spv_upgrade_") }.isNullOrEmpty())
    }
}
