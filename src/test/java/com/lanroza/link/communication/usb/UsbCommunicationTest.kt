package com.lanroza.link.communication.usb

import android.os.Looper
import com.lanroza.link.AppStrings
import com.lanroza.link.R
import com.lanroza.link.communication.listener.CommunicationListener
import java.io.File
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import standin.StandInFirmware
import standin.StandInSpvDevice
import standin.StandInUsbDeviceConnection
import standin.StandInUsbManager

/** The device jobs through UsbCommunication, called as the screens call them, against the stand-in device. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInUsbManager::class, StandInUsbDeviceConnection::class])
class UsbCommunicationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val usb = UsbCommunication.getInstance(app)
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

    private fun connect(): StandInSpvDevice {
        val device = StandInSpvDevice.attach(app)
        usb.openCommunication(listener)
        idle()
        return device
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString(" ") { "%02X".format(it) }

    @Test
    fun connectsAfterThePermissionGrantAndProbe() {
        val device = connect()
        assertEquals(listOf("success"), events)
        assertTrue(usb.isConnected && usb.isSpvConnected)
        assertEquals("4B 80 0E 00", hex(device.received.single()))
    }

    @Test
    fun identifiesTheDevice() {
        connect()
        assertEquals("LanroZa GS35", usb.productName)
        assertEquals("14940:53:GS35A0001:LanroZa:LanroZa GS35", usb.currentDeviceCacheKey)
        assertEquals("V1.2.0", usb.spvFirmwareVersion)
        assertEquals(0x35A10001L, usb.spvChipId)
    }

    @Test
    fun settingsAreWrittenAndReadBack() {
        val device = connect()
        assertTrue(usb.isSpvLedEnabled)
        usb.spvLedSwitch(0)
        usb.switchSpvCs43131Filter(4)
        usb.setSpvCs43131WorkingMode(1)
        usb.setSpvPresetDacGain(2)
        usb.setSpvAdcGain(1.0)
        usb.saveSpvDacAdcToFlash()
        usb.set3dModeEnabled(true)
        usb.set3dModePreset(2)
        usb.set3dGain(-3)
        usb.setEarMonitorEnabled(true)
        assertEquals("4B 01 04 00", hex(device.received[7]))
        assertFalse(usb.isSpvLedEnabled)
        assertEquals(4, usb.spvCs43131FilterType)
        assertEquals(1, usb.spvCs43131WorkingMode)
        assertEquals(2, usb.spvPresetDacGain)
        assertEquals(1.0, usb.spvAdcGain, 0.0)
        assertTrue(usb.is3dModeEnabled)
        assertEquals(2, usb.get3dModePreset())
        assertEquals(-3, usb.get3dGain())
        assertTrue(usb.isEarMonitorEnabled)
    }

    @Test
    fun peqProfileIsAppliedAndReadBack() {
        val device = connect()
        usb.applySpvPeqProfile(intArrayOf(0, 1, 2), intArrayOf(60, 1000, 8000), doubleArrayOf(4.0, -2.5, 6.0),
            doubleArrayOf(0.7, 1.4, 0.7), intArrayOf(1, 2, 3), -3.0)
        assertEquals(listOf("4B 01 0A 04 00 00 FF FF", "4B 01 01 00"), device.received.takeLast(2).map(::hex))
        val peq = usb.spvPeq
        assertEquals(listOf(60, 1000, 8000, 1000, 1000, 1000, 1000, 1000), (peq["freqs"] as IntArray).toList())
        assertEquals(listOf(4.0, -2.5, 6.0, 0.0, 0.0, 0.0, 0.0, 0.0), (peq["gains"] as DoubleArray).toList())
        assertEquals(listOf(0.7, 1.4, 0.7, 0.7, 0.7, 0.7, 0.7, 0.7), (peq["qs"] as DoubleArray).map { Math.round(it * 100) / 100.0 })
        assertEquals(listOf(1, 2, 3, 2, 2, 2, 2, 2), (peq["filterTypes"] as IntArray).toList())
        assertEquals(-3.0, peq["gainOffset"])
    }

    @Test
    fun factoryResetRestoresTheDefaults() {
        connect()
        usb.spvLedSwitch(0)
        usb.set3dGain(-2)
        usb.spvFactoryReset()
        assertTrue(usb.isSpvLedEnabled)
        assertEquals(0, usb.get3dGain())
    }

    @Test
    fun firmwarePackageIsWrittenThroughUpdateMode() {
        val device = connect()
        val bins = listOf(ByteArray(700) { it.toByte() }, ByteArray(256) { 7 }, ByteArray(1000) { (it * 3).toByte() })
        val pkg = StandInFirmware.build(*bins.toTypedArray())
        val file = File(app.cacheDir, "firmware.bin").apply { writeBytes(pkg) }
        val progress = mutableListOf<Int>()
        usb.setEventListener { progress += it }
        usb.enterSpvUpdateMode()
        idle()
        usb.openSpvUpgradeCommunication(listener)
        idle()
        usb.startSpvUpgrade(file.path)
        idle()
        assertEquals(listOf("success", "success"), events)
        assertEquals(bins.map { it.toList() }, device.flashed.map { it.data.toByteArray().toList() })
        device.flashed.forEach { area ->
            val offset = area.address - StandInFirmware.FLASH_BASE
            assertArrayEquals(pkg.copyOfRange(offset, offset + area.size), area.data.toByteArray())
        }
        assertEquals(100, progress.last())
        assertEquals(progress.sorted(), progress)
        assertFalse(device.upgradeMode)
        assertFalse(usb.isConnected)
    }

    @Test
    fun detachDropsTheLink() {
        val device = connect()
        device.detach()
        idle()
        assertFalse(usb.isConnected)
        assertEquals("", usb.currentDeviceCacheKey)
    }

    @Test
    fun jobsFailWhileNoDeviceIsConnected() {
        usb.openCommunication(listener)
        assertEquals(listOf(AppStrings.get(R.string.usb_error_connect_prompt)), events)
        assertFalse(usb.isConnected)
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
        assertEquals(AppStrings.get(R.string.spv_error_read_failed), assertThrows(RuntimeException::class.java) { usb.isSpvLedEnabled }.message)
    }
}
