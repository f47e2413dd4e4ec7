package com.lanroza.link

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.lanroza.link.communication.usb.UsbCommunication
import com.lanroza.link.network.StandInService
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import standin.StandInSpvDevice
import standin.StandInUsbDeviceConnection
import standin.StandInUsbManager

/**
 * The app as a phone starts it: the stand-in service (with [firmware] in its catalogue) and, when
 * [plugged], the stand-in device presenting [product] are there first; then MainActivity is launched
 * from the manifest and driven through its screen. [beforeLaunch] runs between the two (a sign-in, a catalogue entry).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInUsbManager::class, StandInUsbDeviceConnection::class])
abstract class AppTest(
    firmware: Map<String, ByteArray> = emptyMap(),
    private val plugged: Boolean = true,
    private val product: String = StandInSpvDevice.PRODUCT,
) {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected val service = StandInService(firmware)
    protected lateinit var device: StandInSpvDevice
    protected val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    protected val usb: UsbCommunication get() = UsbCommunication.getInstance(app)

    protected open fun beforeLaunch() {}

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(service).around(object : ExternalResource() {
        override fun before() {
            // A dialog's window gets the size it asks for, as on a phone; by default Robolectric gives it the whole
            // screen's width, so each layout measures it at two widths and Compose never settles.
            System.setProperty("robolectric.windowManager.useRequestedSize", "true")
            if (plugged) device = StandInSpvDevice.attach(app, product)
            beforeLaunch()
        }

        override fun after() {
            usb.closeCommunication()
            ReflectionHelpers.setStaticField(UsbCommunication::class.java, "Instance", null)
        }
    }).around(compose)

    protected fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) = compose.idleUntil(timeoutMs, condition)

    protected fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    protected fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
        waitFor(timeoutMs) { shows(text, substring) }

    protected fun tap(text: String, index: Int = 0) {
        val node = compose.onAllNodesWithText(text)[index]
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    protected fun writes(from: Int) = device.writesSince(from)
}

/** The settings the app wrote to the device since [from] reports, as hex. */
fun StandInSpvDevice.writesSince(from: Int) = received.drop(from).filter { it[1] == 0x01.toByte() }
    .map { bytes -> bytes.joinToString(" ") { "%02X".format(it) } }

/** Lets the main looper and Compose run until [condition] holds. */
fun ComposeTestRule.idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
