package com.lanroza.link.ui.screens.devices

import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lanroza.link.AppStrings
import com.lanroza.link.R
import com.lanroza.link.idleUntil
import com.lanroza.link.writesSince
import com.lanroza.link.communication.listener.CommunicationListener
import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.navigation.Screen
import com.lanroza.link.network.StandInService
import com.lanroza.link.ui.utils.ProvideBottomBarVisibility
import com.lanroza.link.ui.utils.ProvideDeviceConnectionState
import com.lanroza.link.ui.utils.isSupportedConnectedDevice
import com.lanroza.link.ui.utils.readCachedDeviceRuntimeSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import standin.StandInSpvDevice
import standin.StandInUsbDeviceConnection
import standin.StandInUsbManager

/**
 * The rules the device page and the firmware upgrade rest on, driven through their controls on the
 * stand-in device and server. A GS30 shows the basic cards; the stand-in's GS35 shows the 3D view.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInUsbManager::class, StandInUsbDeviceConnection::class])
class DevicesScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = StandInService()
    private val compose = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(service).around(compose)

    private val usb get() = UsbCommunication.getInstance(app)
    private val connected = mutableStateOf(false)

    @After
    fun closeLink() {
        usb.closeCommunication()
        ReflectionHelpers.setStaticField(UsbCommunication::class.java, "Instance", null)
    }

    /** Plugs in the device, opens the link as the app does and shows [route] with the device routes. */
    private fun start(
        product: String = StandInSpvDevice.PRODUCT,
        route: String = Screen.Devices.route,
        prepare: () -> Unit = {},
    ): StandInSpvDevice {
        if (product != StandInSpvDevice.PRODUCT) service.server.addProduct("GS30", "GS30 Desk")
        val device = StandInSpvDevice.attach(app, product)
        usb.openCommunication(object : CommunicationListener {
            override fun onSuccess() {
                connected.value = runBlocking { isSupportedConnectedDevice(usb) }
            }

            override fun onFaild(errorMessage: String) {
                connected.value = false
            }
        })
        shadowOf(Looper.getMainLooper()).idle()
        prepare()
        compose.setContent {
            val nav = rememberNavController()
            ProvideDeviceConnectionState(connected) {
                ProvideBottomBarVisibility(remember { mutableStateOf(true) }) {
                    NavHost(nav, startDestination = route) {
                        composable(Screen.Devices.route) { DevicesScreen(nav, it) }
                        composable(Screen.FirmwareUpgrade.route) { FirmwareUpgradeScreen(nav) }
                    }
                }
            }
        }
        return device
    }

    private fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) = compose.idleUntil(timeoutMs, condition)

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun tap(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performScrollTo().performClick()

    private fun writes(device: StandInSpvDevice, from: Int) = device.writesSince(from)

    @Test
    fun filterCardCyclesTheFiveFiltersAndWraps() {
        val device = start("LanroZa GS30")
        waitFor { shows("GS30 Desk") }
        val from = device.received.size
        val labels = listOf("Fast Roll-off, Low Latency", "Fast Roll-off, Phase Compensated", "Slow Roll-off, Low Latency",
            "Slow Roll-off, Phase Compensated", "Non-Oversampling", "Fast Roll-off, Low Latency")
        labels.zipWithNext().forEach { (current, next) ->
            tap(current)
            waitFor { shows(next) }
        }
        assertEquals(listOf(2, 3, 4, 5, 1).flatMap { listOf("4B 01 11 01 0$it", "4B 01 04 00") }, writes(device, from))
        assertEquals(1, usb.spvCs43131FilterType)
    }

    @Test
    fun gainPillsShowTheDeviceValuesAndSendTheirOwn() {
        val device = start("LanroZa GS30") {
            usb.setSpvPresetDacGain(2)
            usb.setSpvAdcGain(1.0)
        }
        waitFor { shows("GS30 Desk") }
        val from = device.received.size
        // Headphone "Low" and mic "High" are what the device holds, so tapping them sends nothing.
        tap("Low", 1)
        tap("High", 0)
        tap("Medium")
        waitFor { writes(device, from).size == 2 }
        tap("Low", 0)
        waitFor { writes(device, from).size == 4 }
        tap("High", 1)
        waitFor { writes(device, from).size == 6 }
        assertEquals(listOf("4B 01 19 01 01", "4B 01 04 00", "4B 01 02 02 00 00", "4B 01 04 00", "4B 01 19 01 00", "4B 01 04 00"),
            writes(device, from))
    }

    @Test
    fun reconnectWritesTheCachedSettingsBackToTheDevice() {
        val device = start("LanroZa GS30")
        waitFor { shows("GS30 Desk") }
        tap("Class H Output")
        val key = usb.currentDeviceCacheKey
        waitFor { readCachedDeviceRuntimeSettings(app, key)?.cs43131FilterType != null }
        assertEquals(1, readCachedDeviceRuntimeSettings(app, key)?.cs43131WorkingMode)
        usb.spvFactoryReset()
        val from = device.received.size
        connected.value = false
        waitFor { shows("No device connected") }
        connected.value = true
        waitFor { writes(device, from).size == 2 && shows("Class AB Output") }
        assertEquals(listOf("4B 01 1D 01 01", "4B 01 04 00"), writes(device, from))
        assertEquals(1, usb.spvCs43131WorkingMode)
    }

    @Test
    fun scenePresetIsReadBackFromTheDevicePeq() {
        start()
        listOf("standard", "bass", "super_bass", "spatial").forEach { mode ->
            applySceneModePeqPreset(usb, mode)
            assertEquals(mode, resolveSceneModeFromPeq(usb.spvPeq))
        }
        // A preamp, or one band off by half a dB, is no preset.
        val bass = doubleArrayOf(2.0, 1.6, 1.2, 0.6, 0.2, 0.0, -0.2, -0.4)
        val freqs = intArrayOf(31, 62, 125, 250, 500, 1000, 2000, 4000)
        usb.applySpvPeqProfile(IntArray(8) { it }, freqs, bass, DoubleArray(8) { 0.71 }, IntArray(8) { 2 }, -2.0)
        assertEquals("custom", resolveSceneModeFromPeq(usb.spvPeq))
        bass[3] += 0.5
        usb.applySpvPeqProfile(IntArray(8) { it }, freqs, bass, DoubleArray(8) { 0.71 }, IntArray(8) { 2 }, 0.0)
        assertEquals("custom", resolveSceneModeFromPeq(usb.spvPeq))
        assertNull(resolveSceneModeFromPeq(null))
    }

    @Test
    fun upgradeFailureShowsTheLayersMessageAndOffersTheUpgradeAgain() {
        service.server.addOtaConfig(service.productUuid, "1.4.0", ByteArray(64) { 1 })
        start(route = Screen.FirmwareUpgrade.route)
        waitFor { shows("1.4.0") }
        compose.onNodeWithText("Upgrade").performClick()
        waitFor(30_000) { ShadowToast.getTextOfLatestToast() != null && shows("Upgrade") }
        assertEquals(AppStrings.get(R.string.firmware_upgrade_error_package_parse_failed), ShadowToast.getTextOfLatestToast())
        assertTrue(app.cacheDir.listFiles { file -> file.name.startsWith("spv_upgrade_") }.isNullOrEmpty())
    }
}
