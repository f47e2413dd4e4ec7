// Stand-in SPV device (test class path only): a fake "LanroZa GS35" USB DAC that the shadows of StandInUsbShadows.kt route to.
package standin

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.CRC32
import org.robolectric.Shadows.shadowOf

/**
 * Plugged in by [attach] while the shadows [StandInUsbManager] and [StandInUsbDeviceConnection] are enabled.
 * It presents one HID interface (class 3) with INT IN 0x81 and INT OUT 0x01.
 *
 * Runtime mode (SPV reports `4B type code len payload`): a write (type 0x01) sets state and is not answered;
 * a read (type 0x80) is answered with one 64-byte report from that state, or from defaults for what was
 * never written. 0x17 factory reset clears the state, 0x05 with 0x03 clears the PEQ bands.
 *
 * 0xFF switches it to the ODT upgrade protocol and makes it re-enumerate (a new UsbDevice that needs the
 * user's permission again). There it answers each valid frame and records the write areas and their data
 * in [flashed]; END_AND_REBOOT makes it re-enumerate in runtime mode.
 */
class StandInSpvDevice private constructor(private val context: Context, private val product: String) {
    class FlashArea(val address: Int, val size: Int) {
        val data = ByteArrayOutputStream()
    }

    /** The user's answer in the USB permission dialog. */
    @Volatile var userAllowsAccess = true

    /** Every runtime report the host sent, in order. */
    val received: MutableList<ByteArray> = CopyOnWriteArrayList()

    /** The ODT write areas, in order, each with the bytes written into it. */
    val flashed: MutableList<FlashArea> = CopyOnWriteArrayList()

    @Volatile var upgradeMode = false
        private set

    @Volatile private var usbDevice: UsbDevice = plugIn()

    /** What the writes set, by code and key (band, address); only touched under [onOut]'s lock. */
    private val state = HashMap<Pair<Int, List<Byte>>, ByteArray>()

    /** The PEQ gain offset (preamp) is one value of the device: every band read reports the last one written. */
    private var eqGainOffset: Byte = 0
    private val replies = LinkedBlockingQueue<ByteArray>()

    private fun usbManager() = shadowOf(context.getSystemService(UsbManager::class.java))

    /** Pulls the cable: the device leaves the bus and the system broadcasts the detach. */
    fun detach() {
        devices.remove(usbDevice.deviceName)
        usbManager().removeUsbDevice(usbDevice)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice))
    }

    private fun plugIn(): UsbDevice {
        check(usbManager() is StandInUsbManager) { "enable the shadows StandInUsbManager and StandInUsbDeviceConnection" }
        val hid = UsbInterface(0, 0, null, 3, 0, 0)
        hid.setEndpoints(arrayOf(UsbEndpoint(0x81, 3, 64, 1), UsbEndpoint(0x01, 3, 64, 1)))
        val config = UsbConfiguration(1, null, 0x80, 50)
        config.setInterfaces(arrayOf(hid))
        val serialReader = object : IUsbSerialReader {
            override fun getSerial(packageName: String?) = SERIAL
            override fun asBinder(): IBinder? = null
        }
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/%03d".format(busAddress.getAndIncrement()), VENDOR_ID, PRODUCT_ID, 0, 0, 0,
            MANUFACTURER, product, "1.00", arrayOf(config), SERIAL, true, false, false, false, false,
        ).build(serialReader)
        devices[device.deviceName] = this
        usbManager().addOrUpdateUsbDevice(device, false)
        return device
    }

    /** The device drops off the bus and comes back under a new address, as after a mode switch. */
    private fun reEnumerate() = Handler(Looper.getMainLooper()).post {
        detach()
        replies.clear()
        usbDevice = plugIn()
    }

    internal fun isEnumeratedAs(device: UsbDevice?) = device?.deviceName == usbDevice.deviceName && devices[device.deviceName] === this

    @Synchronized
    internal fun onOut(data: ByteArray) = if (upgradeMode) onFrame(data) else onReport(data)

    /** The next report or frame the device sends, or -1 when it sends none within the timeout. */
    internal fun onIn(buffer: ByteArray, length: Int, timeoutMs: Int): Int {
        val reply = replies.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS) ?: return -1
        val count = minOf(length, reply.size)
        reply.copyInto(buffer, 0, 0, count)
        return count
    }

    private fun onReport(report: ByteArray) {
        if (report.size < 4 || report[0] != REPORT_ID) return
        received += report
        val code = report[2].toInt() and 0xFF
        val payload = report.copyOfRange(4, minOf(report.size, 4 + (report[3].toInt() and 0xFF)))
        val key = code to when (code) {
            0x09, 0x1A -> payload.drop(1).take(1)
            0x00, 0x08, 0x0D -> payload.take(4)
            else -> emptyList()
        }
        if (report[1] == READ) {
            val answer = read(code, payload, key)
            replies.put(ByteArray(64).also { byteArrayOf(REPORT_ID, READ, report[2], answer.size.toByte()).copyInto(it); answer.copyInto(it, 4) })
            return
        }
        when (code) {
            0xFF -> {
                upgradeMode = true
                reEnumerate()
            }
            0x17 -> {
                state.clear()
                eqGainOffset = 0
            }
            0x05 -> if (payload.firstOrNull() == 0x03.toByte()) {
                state.keys.removeAll { it.first == 0x09 }
                eqGainOffset = 0
            }
            else -> {
                state[key] = payload
                if (code == 0x09) eqGainOffset = payload.getOrElse(31) { 0 }
            }
        }
    }

    private fun read(code: Int, payload: ByteArray, key: Pair<Int, List<Byte>>): ByteArray = when (code) {
        0x0E -> le(CHIP_ID)
        0x0C -> FIRMWARE_VERSION.toByteArray(Charsets.US_ASCII)
        // register data follows the header directly, without the address
        0x00 -> (state[key]?.drop(4)?.toByteArray() ?: ByteArray(0)).copyOf(56)
        0x09 -> (state[key] ?: flatBand(payload.getOrElse(1) { 0 })).copyOf().also { it[31] = eqGainOffset }
        // any other read: the last write of that code, else a default, else the request echoed with zeros
        else -> state[key] ?: DEFAULTS[code]?.let { byteArrayOf(it.toByte()) } ?: payload.copyOf(60)
    }

    /** A never-written PEQ band: b0 = 1.0 (Q2.30) and the other coefficients 0, 1000 Hz, Q 0.7, 0 dB, peaking. */
    private fun flatBand(band: Byte) = ByteArray(33).also {
        it[1] = band
        it[7] = 0x40
        byteArrayOf(0xE8.toByte(), 0x03, 0xB3.toByte(), 0x00, 0x00, 0x00, 0x02, 0x00, 23).copyInto(it, 24)
    }

    private fun onFrame(frame: ByteArray) {
        val buffer = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN)
        if (frame.size < 14 || buffer.getInt(0) != ODT_MAGIC || buffer.getInt(10) != crc(frame.copyOf(10))) return
        val length = buffer.getShort(8).toInt() and 0xFFFF
        if (length > 0 && frame.size < 18 + length) return
        val body = frame.copyOfRange(14, 14 + length)
        if (length > 0 && buffer.getInt(14 + length) != crc(body)) return
        val cmd = buffer.getShort(4).toInt() and 0xFFFF
        when (cmd) {
            0x0110 -> Unit
            0x0120 -> flashed += FlashArea(buffer.getInt(14), buffer.getInt(18))
            0x0121 -> (flashed.lastOrNull() ?: return).data.write(body)
            0x0124 -> {
                upgradeMode = false
                reEnumerate()
            }
            else -> return
        }
        // the answer carries the response type 0x02 in place of the request's 0x01, and no body
        val header = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN).putInt(ODT_MAGIC).putShort((cmd + 0x0100).toShort())
        replies.put(header.putInt(10, crc(header.array().copyOf(10))).array())
    }

    companion object {
        const val PRODUCT = "LanroZa GS35"
        const val MANUFACTURER = "LanroZa"
        const val VENDOR_ID = 0x3A5C
        const val PRODUCT_ID = 0x0035
        const val SERIAL = "GS35A0001"
        const val CHIP_ID = 0x35A10001
        const val FIRMWARE_VERSION = "V1.2.0"
        private const val REPORT_ID: Byte = 0x4B
        private const val READ: Byte = 0x80.toByte()
        private const val ODT_MAGIC = 0x58585542

        /** Filter 1, LED on, preset gain middle; other single values read 0. */
        private val DEFAULTS = mapOf(0x11 to 1, 0x18 to 1, 0x19 to 1)
        private val busAddress = AtomicInteger(2)
        private val devices = ConcurrentHashMap<String, StandInSpvDevice>()

        /**
         * Plugs a new stand-in device into this phone; it waits for the app to ask for permission. Another
         * product name presents another model (the devices page shows a GS35 in its advanced view).
         */
        @JvmStatic
        @JvmOverloads
        fun attach(context: Context, product: String = PRODUCT) = StandInSpvDevice(context.applicationContext, product)

        internal fun of(device: UsbDevice): StandInSpvDevice? = devices[device.deviceName]

        private fun le(value: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()

        internal fun crc(bytes: ByteArray) = CRC32().apply { update(bytes) }.value.toInt()
    }
}
