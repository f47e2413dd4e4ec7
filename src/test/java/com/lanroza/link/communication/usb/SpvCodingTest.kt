/*
 * Checks the byte-level coding behind the USB SPV link: the CRC-32 helper, the framing of a long
 * Message, the IIR coefficient blocks from IIRFilterCalculator, and the packets SpvProtocol hands
 * to its transmitter. A capturing transmitter takes the place of the USB side, so each setter's
 * packet can be compared byte for byte without a device.
 */
package com.lanroza.link.communication.usb

import com.lanroza.link.AppStrings
import com.lanroza.link.R
import com.lanroza.link.communication.usb.manager.UsbMessageTransmitter
import com.lanroza.link.communication.usb.protocol.Message
import com.lanroza.link.communication.usb.protocol.SpvProtocol
import com.lanroza.link.communication.usb.util.Crc32Util
import com.lanroza.link.communication.usb.util.IIRFilterCalculator
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs under Robolectric with the app's own Application, so AppStrings reads the linked resources. */
@RunWith(RobolectricTestRunner::class)
class SpvCodingTest {
    /**
     * Keeps a copy of each packet, so a caller that reuses its buffer cannot change what the test
     * compares. Returning the result of add reports every send as successful.
     */
    private class CapturingTransmitter : UsbMessageTransmitter() {
        val sent = mutableListOf<ByteArray>()
        override fun sendSpvMsg(data: ByteArray): Boolean = sent.add(data.copyOf())
    }

    /**
     * Reads a byte array as consecutive little-endian 32-bit ints, the layout of the coefficient
     * blocks.
     */
    private fun ints(bytes: ByteArray): List<Int> =
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().let { b -> List(b.remaining()) { b.get(it) } }

    /**
     * Takes bytes as ints so values above 0x7F can be written without casts. Each value is
     * truncated to its low eight bits.
     */
    private fun hex(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun crc32IsTheStandardReflectedCrc() {
        // 0xCBF43926 is the well-known CRC-32 check value for the ASCII digits 1 to 9. The empty
        // input yields 0.
        assertEquals(0xCBF43926.toInt(), Crc32Util.crcCalcu("123456789".toByteArray()))
        assertEquals(0, Crc32Util.crcCalcu(ByteArray(0)))
    }

    @Test
    fun anUpgradeMessageFramesContentPastTheSignedShortRangeAndRefusesWhatItsLengthFieldCannotHold() {
        // 40,000 bytes is above 32,767, so the length survives the round trip only if it is read
        // back unsigned. 65,536 is one past what 16 bits hold and must be refused.
        val content = ByteArray(40_000) { it.toByte() }
        val message = Message().apply { msgCreate(0x0121, 0, 0, content) }
        assertArrayEquals(content, Message.fromByteArray(message.msgToArray())!!.msgBody.content)
        assertThrows(IllegalArgumentException::class.java) { Message().msgCreate(0x0121, 0, 0, ByteArray(65_536)) }
    }

    @Test
    fun iirCoefficientsAreQ230LittleEndianInFirmwareOrder() {
        // Each block is five ints in Q2.30, where 1073741824 (2^30) stands for 1.0.
        assertEquals(
            listOf(1097922379, -2094398439, 1000969950, 2094398439, -1025150505),
            ints(IIRFilterCalculator.computeIIRFilter(1000, 6.0, 1.0, 2)),
        )
        val flat = IIRFilterCalculator.computeIIRFilter(1000, 0.0, 0.7, 2)
        assertEquals(listOf(1073741824, -2047245532, 977896423, 2047245532, -977896423), ints(flat))
        // The flat filter's first coefficient is exactly 1.0, which in little-endian order is the
        // bytes 00 00 00 40.
        assertArrayEquals(hex(0x00, 0x00, 0x00, 0x40), flat.copyOf(4))
        assertEquals(
            listOf(1075820320, -2137397567, 1061641914, 2137413695, -1063704281),
            ints(IIRFilterCalculator.computeIIRFilter(100, 6.0, 0.7, 1)),
        )
        assertEquals(
            listOf(1815806431, -2126198306, 688097170, 971421336, -275384807),
            ints(IIRFilterCalculator.computeIIRFilter(10000, 6.0, 0.7, 3)),
        )
        assertEquals(
            listOf(1098664, 2197328, 1098664, 2048150602, -978803434),
            ints(IIRFilterCalculator.computeIIRFilter(1000, 0.0, 0.707, 4)),
        )
        assertEquals(
            listOf(1025173965, -2050347930, 1025173965, 2048150602, -978803434),
            ints(IIRFilterCalculator.computeIIRFilter(1000, 0.0, 0.707, 5)),
        )
        // Filter type 0 produces twenty zero bytes, which are five zero coefficients.
        assertArrayEquals(ByteArray(20), IIRFilterCalculator.computeIIRFilter(1000, 6.0, 1.0, 0))
    }

    /**
     * Q2.30 covers only -2 up to just under 2, so coefficients outside that range must clamp to
     * Int.MIN_VALUE or Int.MAX_VALUE instead of wrapping to the opposite sign.
     */
    @Test
    fun iirCoefficientsBeyondQ230RangeSaturate() {
        // The true b1 of a +6 dB high shelf at 1 kHz is -3.734; it used to wrap around to +0.266.
        assertEquals(Int.MIN_VALUE, ints(IIRFilterCalculator.computeIIRFilter(1000, 6.0, 0.7, 3))[1])
        // At 12 dB the first three coefficients all saturate, alternating between the two limits.
        assertEquals(
            listOf(Int.MAX_VALUE, Int.MIN_VALUE, Int.MAX_VALUE),
            ints(IIRFilterCalculator.computeIIRFilter(1000, 12.0, 0.7, 3)).take(3),
        )
    }

    @Test
    fun peqBandPacketLayout() {
        val transmitter = CapturingTransmitter()
        SpvProtocol(transmitter).setSpvPeq(3, 1000, 6.0, 1.0, 2)
        val packet = transmitter.sent.single()
        // The 37 bytes are an 8-byte header, the 20-byte coefficient block at offsets 8 to 27, and
        // 9 trailing bytes.
        assertEquals(37, packet.size)
        assertArrayEquals(hex(0x4B, 0x01, 0x09, 0x21, 0x00, 0x03, 0x00, 0x00), packet.copyOf(8))
        assertArrayEquals(IIRFilterCalculator.computeIIRFilter(1000, 6.0, 1.0, 2), packet.copyOfRange(8, 28))
        assertArrayEquals(hex(0xE8, 0x03, 0x00, 0x01, 0x00, 0x06, 0x02, 0x00, 0x17), packet.copyOfRange(28, 37))
    }

    @Test
    fun fixedPointValuesAreSignedEightDotEightAndClamped() {
        val transmitter = CapturingTransmitter()
        val protocol = SpvProtocol(transmitter)
        // Values are signed 8.8, low byte first. 1.5 × 256 = 384 = 0x0180, sent as 80 01. -3.0 ×
        // 256 = -768 = 0xFD00, sent as 00 FD. 200 is out of range and clamps to 0x7FFF, sent as FF
        // 7F.
        protocol.setSpvDacVol(1.5)
        protocol.setSpvDacVol(-3.0)
        protocol.setSpvDacVol(200.0)
        assertEquals(
            listOf(hex(0x4B, 0x01, 0x07, 0x02, 0x80, 0x01), hex(0x4B, 0x01, 0x07, 0x02, 0x00, 0xFD), hex(0x4B, 0x01, 0x07, 0x02, 0xFF, 0x7F))
                .map { it.toList() },
            transmitter.sent.map { it.toList() },
        )
    }

    @Test
    fun anAdcEqBandOutOfRangeIsRefusedWithItsResourceText() {
        // Band 5 is one past the 0 to 4 range. The message is compared with both the formatted
        // resource and its English text, so a changed resource or wrong format arguments each fail
        // the test.
        val error = runCatching { SpvProtocol(CapturingTransmitter()).setSpvAdcEq(5, 1000, 0.0, 1.0, 2) }.exceptionOrNull()
        assertEquals(AppStrings.get(R.string.spv_error_adc_eq_band_range, 0, 4), error?.message)
        assertEquals("ADC EQ band must be between 0 and 4.", error?.message)
    }
}
