// Stand-in firmware packages (test class path only): builds an SPV firmware package of several bins, for tests and the stand-in server's OTA files.
package standin

import java.nio.ByteBuffer
import java.nio.ByteOrder

object StandInFirmware {
    /** Flash address of package offset 0: a bin at offset n is written to FLASH_BASE + n. */
    const val FLASH_BASE = 0x10000000

    /**
     * The layout SpvAppParser reads (u32 little-endian): @4 tag "SPV@", @12 user flag 0x4F414D01, @20 and @24 the
     * offsets of the NUL-terminated build date and time, @28 the number of bins; at 32 + 16i bin i's name[4],
     * address, size and CRC-32. Bin i lies at offset `address & 0xFFFFFF`, 256-aligned; the package is at least
     * 4096 bytes long.
     */
    fun build(vararg bins: ByteArray, buildDate: String = "Jan  1 2025", buildTime: String = "12:00:00"): ByteArray {
        val dateAt = 32 + 16 * bins.size
        val timeAt = dateAt + buildDate.length + 1
        var end = timeAt + buildTime.length + 1
        val offsets = bins.map { bin -> align(end).also { end = it + bin.size } }
        val out = ByteBuffer.allocate(maxOf(align(end), 4096)).order(ByteOrder.LITTLE_ENDIAN)
        out.putInt(4, 0x40565053).putInt(12, 0x4F414D01).putInt(20, dateAt).putInt(24, timeAt).putInt(28, bins.size)
        bins.forEachIndexed { i, bin ->
            out.position(32 + 16 * i)
            out.put("BIN$i".toByteArray()).putInt(FLASH_BASE + offsets[i]).putInt(bin.size).putInt(StandInSpvDevice.crc(bin))
            out.position(offsets[i])
            out.put(bin)
        }
        out.position(dateAt)
        out.put(buildDate.toByteArray()).position(timeAt)
        out.put(buildTime.toByteArray())
        return out.array()
    }

    private fun align(offset: Int) = (offset + 255) and 255.inv()
}
