package com.lanroza.link.communication.usb

import android.os.Looper
import com.lanroza.link.AppStrings
import com.lanroza.link.R
import com.lanroza.link.communication.listener.CommunicationListener
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import standin.StandInSpvDevice
import standin.StandInUsbDeviceConnection
import standin.StandInUsbManager

/** UsbCommunication's error paths: no device, the permission refused, a device that does not answer. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInUsbManager::class, StandInUsbDeviceConnection::class])
class UsbCommunicationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val usb = UsbCommunication.getInstance(app)
    /**
     * Holds the events in the order the listener received them. Each test compares the whole list,
     * so an extra callback fails it.
     */
    private val events = mutableListOf<String>()
    private val listener = object : CommunicationListener {
        override fun onSuccess() {
            events += "success"
        }

        override fun onFaild(errorMessage: String) {
            events += errorMessage
        }
    }

    @After
    fun closeLink() {
        usb.closeCommunication()
        ReflectionHelpers.setStaticField(UsbCommunication::class.java, "Instance", null)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun connect() {
        StandInSpvDevice.attach(app)
        usb.openCommunication(listener)
        idle()
    }

    @Test
    fun jobsFailWhileNoDeviceIsConnected() {
        usb.openCommunication(listener)
        // With nothing attached, the failure arrives at once without idling the looper.
        assertEquals(listOf(AppStrings.get(R.string.usb_error_connect_prompt)), events)
        assertFalse(usb.isConnected)
        // Reads, sends and the upgrade each fail with their own text. The upgrade throws
        // IOException rather than RuntimeException.
        assertEquals(AppStrings.get(R.string.spv_error_read_failed), assertThrows(RuntimeException::class.java) { usb.isSpvLedEnabled }.message)
        assertEquals(AppStrings.get(R.string.spv_error_send_failed), assertThrows(RuntimeException::class.java) { usb.spvLedSwitch(1) }.message)
        assertEquals(
            AppStrings.get(R.string.firmware_upgrade_error_connection_unavailable),
            assertThrows(IOException::class.java) { usb.startSpvUpgrade("/tmp/firmware.bin") }.message,
        )
    }

    @Test
    fun deniedPermissionIsReported() {
        StandInSpvDevice.attach(app).userAllowsAccess = false
        usb.openCommunication(listener)
        idle()
        assertEquals(listOf(AppStrings.get(R.string.usb_error_permission_denied)), events)
        assertFalse(usb.isConnected)
    }

    @Test
    fun readTheDeviceDoesNotAnswerFails() {
        connect()
        // in update mode the device no longer answers runtime reads
        usb.enterSpvUpdateMode()
        // A read made after entering update mode gets no answer and surfaces as the same
        // read-failed error as having no device.
        assertEquals(AppStrings.get(R.string.spv_error_read_failed), assertThrows(RuntimeException::class.java) { usb.isSpvLedEnabled }.message)
    }
}
