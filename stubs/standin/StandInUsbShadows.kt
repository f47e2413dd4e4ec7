// Robolectric shadows for the stand-in SPV device (test class path only): UsbManager's openDevice and permission dialog, and UsbDeviceConnection's transfers, routed to StandInSpvDevice.
package standin

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbManager

/** Enabled by `@Config(shadows = [StandInUsbManager::class, StandInUsbDeviceConnection::class])`. */
@Implements(UsbManager::class)
class StandInUsbManager : ShadowUsbManager() {
    /** As on a phone, opening a device the user has not allowed throws. */
    @Implementation
    public override fun openDevice(device: UsbDevice): UsbDeviceConnection? {
        val standIn = StandInSpvDevice.of(device) ?: return null
        if (!hasPermission(device)) throw SecurityException("User has not given permission to device $device")
        return UsbDeviceConnection(device).also { Shadow.extract<StandInUsbDeviceConnection>(it).bind(standIn, device) }
    }

    /** The permission dialog: the user's answer comes back later as the broadcast of [intent]. */
    @Implementation
    fun requestPermission(device: UsbDevice, intent: PendingIntent) {
        Handler(Looper.getMainLooper()).post {
            val granted = StandInSpvDevice.of(device)?.userAllowsAccess == true
            if (granted) grantPermission(device)
            val result = Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted)
            intent.send(RuntimeEnvironment.getApplication(), 0, result)
        }
    }
}

@Implements(UsbDeviceConnection::class)
class StandInUsbDeviceConnection {
    @Volatile private var standIn: StandInSpvDevice? = null
    @Volatile private var openedAs: UsbDevice? = null

    internal fun bind(device: StandInSpvDevice, usbDevice: UsbDevice) {
        standIn = device
        openedAs = usbDevice
    }

    /** The device while this connection still reaches it: not closed, and the device not re-enumerated or detached. */
    private fun live() = standIn?.takeIf { it.isEnumeratedAs(openedAs) }

    @Implementation
    fun claimInterface(intf: UsbInterface, force: Boolean) = live() != null

    @Implementation
    fun releaseInterface(intf: UsbInterface) = live() != null

    @Implementation
    fun close() {
        standIn = null
    }

    /** OUT hands the bytes to the device, all of them written; IN waits up to [timeout] ms for what the device sends. */
    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        val device = live() ?: return -1
        if (endpoint.direction == UsbConstants.USB_DIR_IN) return device.onIn(buffer, length, timeout)
        device.onOut(buffer.copyOf(length))
        return length
    }
}
