/*
 * Builds fixed-layout SPV packets and exchanges them with a device through the
 * UsbMessageTransmitter, turning typed settings into bytes and parsing replies back into values.
 * Every packet starts with a four-byte header from createCommand (report id, request type, command
 * code, content length), and the command-specific payload follows from offset 4. Writes go through
 * sendWithRetry, which tries up to three times and pauses after a success. Reads call recvSpvMsg
 * and check that the reply echoes the command code at index 2 before decoding it. Public
 * operations lock the instance, so one exchange finishes before the next starts, and two pieces of
 * state carry between calls: the EQ gain offset stamped into EQ band packets, and the time of the
 * last EQ save, which delays the next EQ read-back.
 */
package com.lanroza.link.communication.usb.protocol;

import android.util.Log;

import com.lanroza.link.AppStrings;
import com.lanroza.link.R;
import com.lanroza.link.communication.usb.manager.UsbMessageTransmitter;
import com.lanroza.link.communication.usb.util.ByteArrayBuilder;
import com.lanroza.link.communication.usb.util.IIRFilterCalculator;
import com.lanroza.link.communication.usb.util.IIRFilterCalculatorNative;
import com.lanroza.link.communication.usb.util.ThreadUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Builds and sends SPV protocol commands.
 */
public class SpvProtocol {
    private static final String TAG = "SpvProtocol";

    /**
     * Report id that createCommand places at byte 0 of every packet.
     */
    private static final byte SPV_REPORT_ID = 0x4B;
    /**
     * Reply buffer length passed to every recvSpvMsg call; setSpvDeviceName also derives its
     * 59-byte name cap from it.
     */
    private static final int SPV_BUFFER_SIZE = 64;

    /**
     * Command codes go into byte 2 of each request, and each read accepts a reply only when its
     * byte 2 equals the same code.
     */
    private static final byte SPV_CODE_REG_READWRITE = 0x00;
    private static final byte SPV_CODE_SAVE_EQ_TO_FLASH = 0x01;
    private static final byte SPV_CODE_SET_ADC_GAIN_OFFSET = 0x02;
    private static final byte SPV_CODE_SET_DAC_GAIN_OFFSET = 0x03;
    private static final byte SPV_CODE_SAVE_DAC_ADC_OFFSET_TO_FLASH = 0x04;
    private static final byte SPV_CODE_CLEAR_FLASH = 0x05;
    private static final byte SPV_CODE_SET_ADC_VOL = 0x06;
    private static final byte SPV_CODE_SET_DAC_VOL = 0x07;
    private static final byte SPV_CODE_I2C_READWRITE = 0x08;
    private static final byte SPV_CODE_UPDATE_EQ_PARAM = 0x09;
    private static final byte SPV_CODE_UPDATE_EQ_PARAM_TO_REG = 0x0A;
    private static final byte SPV_CODE_I2S_SETTING = 0x0B;
    private static final byte SPV_CODE_GET_CHIP_FIRMWARE_CODE = 0x0C;
    private static final byte SPV_CODE_READWRITE_FLASH_DATA = 0x0D;
    private static final byte SPV_CODE_READ_CHIP_ID = 0x0E;
    private static final byte SPV_CODE_SWITCH_CS43131_FILTER = 0x11;
    private static final byte SPV_CODE_PCBA_SHORT_PRESS_FUNCTION = 0x12;
    private static final byte SPV_CODE_PCBA_LONG_PRESS_FUNCTION = 0x13;
    private static final byte SPV_CODE_SET_PRODUCT_NAME = 0x14;
    private static final byte SPV_CODE_LR_CHANNEL_BALANCE = 0x16;
    private static final byte SPV_CODE_FACTORY_RESET = 0x17;
    private static final byte SPV_CODE_LED_SWITCH = 0x18;
    private static final byte SPV_CODE_PRESET_DAC_GAIN_SWITCH = 0x19;
    private static final byte SPV_CODE_SET_ADC_EQ = 0x1A;
    private static final byte SPV_CODE_NOISE_CANCELING_SWITCH = 0x1B;
    private static final byte SPV_CODE_SET_MASTER_SLAVE_MIC_GAIN = 0x1C;
    private static final byte SPV_CODE_SET_CS43131_WORKING_MODE = 0x1D;
    private static final byte SPV_CODE_HOST_CONNECTION = 0x21;
    private static final byte SPV_CODE_3D_MODE_SWITCH = 0x22;
    private static final byte SPV_CODE_3D_MODE_CONFIG = 0x23;
    private static final byte SPV_CODE_3D_GAIN = 0x24;
    private static final byte SPV_CODE_SOUND_SOURCE_POSITION = 0x25;
    private static final byte SPV_CODE_REVERB_CONFIG = 0x26;
    private static final byte SPV_CODE_USB_UAC_FORMAT = 0x27;
    private static final byte SPV_CODE_EAR_MONITOR_SWITCH = 0x60;

    /**
     * Index of each channel in the eight-element array used by setSoundSourcePosition and
     * getSoundSourcePosition; SOUND_CHANNEL_COUNT fixes that array length and the 16-byte content
     * length.
     */
    public static final int SOUND_CHANNEL_L = 0;
    public static final int SOUND_CHANNEL_R = 1;
    public static final int SOUND_CHANNEL_C = 2;
    public static final int SOUND_CHANNEL_LFE = 3;
    public static final int SOUND_CHANNEL_BL = 4;
    public static final int SOUND_CHANNEL_BR = 5;
    public static final int SOUND_CHANNEL_SL = 6;
    public static final int SOUND_CHANNEL_SR = 7;
    public static final int SOUND_CHANNEL_COUNT = 8;

    /**
     * Request type written at byte 1: 0x80 for reads, 0x01 for writes.
     */
    private static final byte SPV_REQUEST_TYPE_READ = (byte) 0x80;
    private static final byte SPV_REQUEST_TYPE_WRITE = 0x01;

    /**
     * Pause after each successful send, and between failed send attempts.
     */
    private static final int SPV_RETRY_DELAY_MS = 100;

    private final UsbMessageTransmitter transmitter;
    /**
     * Signed byte written at offset 35 of every EQ band packet; setSpvEqGainOffset sets it locally
     * and getSpvPeq replaces it with the value the device reports.
     */
    private byte spvEqGainOffset = 0x00;

    public SpvProtocol(UsbMessageTransmitter transmitter) {
        this.transmitter = transmitter;
    }

    /**
     * The content length at byte 3 counts the payload bytes after the four-byte header; callers
     * fill those bytes starting at offset 4 on the returned builder.
     */
    private ByteArrayBuilder createCommand(byte requestType, byte code, int contentLength) {
        return ByteArrayBuilder.createSpv()
            .set(0, SPV_REPORT_ID)
            .set(1, requestType)
            .set(2, code)
            .set(3, contentLength);
    }

    /**
     * Little-endian, least significant byte first: 0x12345678 is stored as 78 56 34 12. Each
     * shifted value is masked, so the sign bits that >> copies in never reach the packet.
     */
    private void putInt32Le(ByteArrayBuilder builder, int offset, int value) {
        builder.set(offset, value & 0xFF)
            .set(offset + 1, (value >> 8) & 0xFF)
            .set(offset + 2, (value >> 16) & 0xFF)
            .set(offset + 3, (value >> 24) & 0xFF);
    }

    /**
     * Stores only the low 16 bits, low byte first; 1000 becomes E8 03, and bits above 16 are
     * dropped.
     */
    private void putUint16Le(ByteArrayBuilder builder, int offset, int value) {
        builder.set(offset, value & 0xFF)
            .set(offset + 1, (value >> 8) & 0xFF);
    }

    /**
     * Signed 8.8 fixed point: value times 256, rounded, clamped to the short range, so the range
     * is -128.0 to about 127.996. Example: -3.5 gives -896 = 0xFC80, stored as 80 FC.
     */
    private void putSignedFixed8_8(ByteArrayBuilder builder, int offset, double value) {
        int intPart = (int) Math.round(value * 256.0);
        short fixed = (short) Math.max(-32768, Math.min(32767, intPart));
        builder.set(offset, fixed & 0xFF)
            .set(offset + 1, (fixed >> 8) & 0xFF);
    }

    /**
     * Rounds half up, then clamps to -128..127; 2.6 becomes 3 and -200 becomes -128.
     */
    private byte toSignedInt8(double value) {
        int rounded = (int) Math.round(value);
        if (rounded < -128) rounded = -128;
        if (rounded > 127) rounded = 127;
        return (byte) rounded;
    }

    /**
     * Reads the header's content-length byte as 0..255, or 0 when the array is null or has no byte
     * 3.
     */
    private int unsignedLength(byte[] data) {
        return data != null && data.length > 3 ? (data[3] & 0xFF) : 0;
    }

    /**
     * Sends a read request with no content and returns the first payload byte as 0..255. It throws
     * a RuntimeException with a localized message when there is no reply, the reply is shorter
     * than 5 bytes, or byte 2 is not the requested code.
     */
    private int readSingleByteValue(byte code, String commandName) {
        byte[] response = transmitter.recvSpvMsg(
            createCommand(SPV_REQUEST_TYPE_READ, code, 0).build(),
            SPV_BUFFER_SIZE
        );
        if (response == null || response.length < 5 || response[2] != code) {
            throw new RuntimeException(AppStrings.get(R.string.spv_error_read_failed));
        }
        return response[4] & 0xFF;
    }

    /**
     * Reply bytes 4 and 5 form a little-endian signed 8.8 value: 80 FC gives raw 0xFC80, which as
     * a short is -896, and -896 / 256 = -3.5. At least 6 bytes are required, otherwise it throws.
     */
    private double readSignedFixed8_8Value(byte code, String commandName) {
        byte[] response = transmitter.recvSpvMsg(
            createCommand(SPV_REQUEST_TYPE_READ, code, 0).build(),
            SPV_BUFFER_SIZE
        );
        if (response == null || response.length < 6 || response[2] != code) {
            throw new RuntimeException(AppStrings.get(R.string.spv_error_read_failed));
        }
        int raw = (response[4] & 0xFF) | ((response[5] & 0xFF) << 8);
        return ((short) raw) / 256.0;
    }

    /**
     * Only 0 and 1 pass; any other value throws IllegalArgumentException before anything is sent.
     */
    private void validateBinarySwitchValue(int value, String fieldName) {
        if (value != 0 && value != 1) {
            throw new IllegalArgumentException(AppStrings.get(R.string.spv_error_switch_value_invalid));
        }
    }

    /**
     * Accepts 1 to 5 inclusive.
     */
    private void validateCs43131FilterType(int filterType) {
        if (filterType < 1 || filterType > 5) {
            throw new IllegalArgumentException(AppStrings.get(R.string.spv_error_cs43131_filter_range));
        }
    }

    /**
     * Accepts 0 to 2 inclusive.
     */
    private void validatePresetDacGain(int presetGain) {
        if (presetGain < 0 || presetGain > 2) {
            throw new IllegalArgumentException(AppStrings.get(R.string.spv_error_preset_dac_gain_range));
        }
    }

    /**
     * Timeout and retry count passed to the four-argument recvSpvMsg during connection probing.
     */
    private static final int SPV_PROBE_TIMEOUT_MS = 200;

    private static final int SPV_PROBE_RETRIES = 2;

    /**
     * Offsets in an EQ reply where tryParseSpvPeqValue looks for the seven-byte
     * frequency/Q/gain/type block. The full base of 28 matches setSpvPeq's own packet, which
     * writes frequency at 28, Q at 30, gain at 32 and type at 34.
     */
    private static final int SPV_PEQ_SHORT_FORMAT_BASE = 8;

    private static final int SPV_PEQ_FULL_FORMAT_BASE = 28;

    /**
     * Pause between consecutive band reads in getSpvPeq.
     */
    private static final int SPV_PEQ_BAND_SETTLE_MS = 35;

    /**
     * Minimum gap between saveSpvPeq and the next getSpvPeq; waitForSpvPeqFlashSettle sleeps for
     * whatever part of it remains.
     */
    private static final int SPV_PEQ_FLASH_SETTLE_MS = 1500;

    /**
     * Per-attempt timeout for an EQ band read; readSpvPeqBand makes up to three attempts, waiting
     * 450 ms and then 900 ms before the retries.
     */
    private static final int SPV_PEQ_READ_TIMEOUT_MS = 500;


    private static final int SPV_PEQ_READ_ATTEMPTS = 3;

    private static final int SPV_PEQ_READ_RETRY_DELAY_MS = 450;

    /**
     * Inclusive plausibility bounds for a decoded band; a decode outside any of them counts as a
     * failure for that layout.
     */
    private static final int SPV_PEQ_MIN_FREQ = 20;

    private static final int SPV_PEQ_MAX_FREQ = 20000;

    private static final double SPV_PEQ_MIN_GAIN = -18.0;

    private static final double SPV_PEQ_MAX_GAIN = 15.0;

    private static final double SPV_PEQ_MIN_Q = 0.1;

    private static final double SPV_PEQ_MAX_Q = 10.0;


    /**
     * Written at byte 36 of setSpvPeq packets. hasFullSpvPeqTail takes this value, the legacy 7,
     * or 0x09 at byte 36 as the mark of the full reply layout.
     */
    private static final byte SPV_PROTOCOL_EQ_NUMBER = 23;
    private static final byte SPV_LEGACY_EQ_NUMBER = 7;
    /**
     * EQ index written at byte 4 of every EQ write, read and register-update packet.
     */
    private static final byte SPV_DEFAULT_EQ_INDEX = 0;

    /**
     * Wall-clock time of the last saveSpvPeq in this instance; 0 means no save has happened yet.
     */
    private long lastSpvPeqSaveMillis = 0;

    /**
     * Minimal connection check: probe chip id, then fallback to firmware version.
     */
    public boolean probeConnection() {
        // The block locks the same monitor as the synchronized methods, so a probe never
        // interleaves with other commands. A 30 ms pause comes before each probe request.
        synchronized (this) {
            ThreadUtil.sleep(30);

            // A chip-id reply must hold 8 bytes (header plus four id bytes); the firmware fallback
            // needs only 5.
            if (probeReadCommand(SPV_CODE_READ_CHIP_ID, 8)) {
                return true;
            }
            ThreadUtil.sleep(30);
            return probeReadCommand(SPV_CODE_GET_CHIP_FIRMWARE_CODE, 5);
        }
    }

    /**
     * Any exception, including one from the transmitter, is logged and turned into false, so
     * probeConnection gets a plain yes or no.
     */
    private boolean probeReadCommand(byte code, int minResponseLength) {
        try {
            byte[] cmd = createCommand(SPV_REQUEST_TYPE_READ, code, 0).build();
            byte[] rsp = transmitter.recvSpvMsg(cmd, SPV_BUFFER_SIZE,
                SPV_PROBE_TIMEOUT_MS, SPV_PROBE_RETRIES);
            return rsp != null && rsp.length >= minResponseLength && rsp[2] == code;
        } catch (Exception e) {
            Log.w(TAG, "SPV probe command failed: 0x" + String.format("%02X", code & 0xFF), e);
            return false;
        }
    }

    private void sleepAfterSend() {
        ThreadUtil.sleep(SPV_RETRY_DELAY_MS);
    }

    /**
     * Up to three send attempts, with 100 ms between failures and no wait after the last one. A
     * success also sleeps 100 ms before returning, so every write takes at least that long. After
     * three failures it throws RuntimeException; commandName appears only in the retry warnings.
     */
    private void sendWithRetry(byte[] command, String commandName) {
        int maxRetries = 3;
        for (int i = 0; i < maxRetries; i++) {
            if (transmitter.sendSpvMsg(command)) {
                sleepAfterSend();
                return;
            }
            if (i < maxRetries - 1) {
                Log.w(TAG, "Failed to send " + commandName + ", retry " + (i + 1) + "/" + maxRetries);
                ThreadUtil.sleep(SPV_RETRY_DELAY_MS);
            }
        }
        throw new RuntimeException(AppStrings.get(R.string.spv_error_send_failed));
    }

    /**
     * Clear-flash command with a single content byte, 0x03, at offset 4.
     */
    public synchronized void resetSpvEq() {
        sendWithRetry(
            createCommand(
                SPV_REQUEST_TYPE_WRITE,
                SPV_CODE_CLEAR_FLASH,
                1
            ).set(4, 0x03).build(),
            "CLEAR_FLASH(EQ)"
        );
    }

    /**
     * Two content bytes: the value as signed 8.8 at offsets 4 and 5.
     */
    public synchronized void setSpvAdcVol(double value) {
        ByteArrayBuilder cmd = createCommand(
            SPV_REQUEST_TYPE_WRITE,
            SPV_CODE_SET_ADC_VOL,
            2
        );
        putSignedFixed8_8(cmd, 4, value);
        sendWithRetry(cmd.build(), "SET_ADC_VOL");
    }

    /**
     * Sends exactly the same packet as setSpvAdcGainOffset.
     */
    public synchronized void setSpvAdcGain(double value) {
        setSpvAdcGainOffset(value);
    }

    public synchronized void setSpvAdcGainOffset(double value) {
        ByteArrayBuilder cmd = createCommand(
            SPV_REQUEST_TYPE_WRITE,
            SPV_CODE_SET_ADC_GAIN_OFFSET,
            2
        );
        putSignedFixed8_8(cmd, 4, value);
        sendWithRetry(cmd.build(), "SET_ADC_GAIN_OFFSET");
    }

    public synchronized void setSpvDacVol(double value) {
        ByteArrayBuilder cmd = createCommand(
            SPV_REQUEST_TYPE_WRITE,
            SPV_CODE_SET_DAC_VOL,
            2
        );
        putSignedFixed8_8(cmd, 4, value);
        sendWithRetry(cmd.build(), "SET_DAC_VOL");
    }

    /**
     * Sends exactly the same packet as setSpvDacGainOffset.
     */
    public synchronized void setSpvDacGain(double value) {
        setSpvDacGainOffset(value);
    }

    public synchronized void setSpvDacGainOffset(double value) {
        ByteArrayBuilder cmd = createCommand(
            SPV_REQUEST_TYPE_WRITE,
            SPV_CODE_SET_DAC_GAIN_OFFSET,
            2
        );
        putSignedFixed8_8(cmd, 4, value);
        sendWithRetry(cmd.build(), "SET_DAC_GAIN_OFFSET");
    }

    /**
     * Stores the offset locally and sends nothing; it reaches the device only inside the next
     * setSpvPeq or setSpvAdcEq packet. For example, -2.4 is stored as -2.
     */
    public synchronized void setSpvEqGainOffset(double value) {
        spvEqGainOffset = toSignedInt8(value);
    }

    /**
     * The 250 ms sleep follows sendWithRetry's own 100 ms pause, so a save takes at least 350 ms
     * to return.
     */
    public synchronized void saveSpvDacAdcToFlash() {
        sendWithRetry(
            createCommand(
                SPV_REQUEST_TYPE_WRITE,
                SPV_CODE_SAVE_DAC_ADC_OFFSET_TO_FLASH,
                0
            ).build(),
            "SAVE_DAC_ADC_OFFSET_TO_FLASH"
        );
        ThreadUtil.sleep(250);
    }

    /**
     * Layout: EQ index at 4, band at 5, two zero bytes, IIR coefficient bytes from 8, then
     * frequency (16-bit), Q and gain (8.8) and filter type at 28 to 34, gain offset at 35 and
     * SPV_PROTOCOL_EQ_NUMBER at 36. The content length of 33 covers bytes 4 to 36.
     */
    public synchronized void setSpvPeq(int band, int freq, double gainDb, double q, int filterType) {
        ByteArrayBuilder packet = createCommand(
            SPV_REQUEST_TYPE_WRITE,
            SPV_CODE_UPDATE_EQ_PARAM,
            33
        )
        .set(4, SPV_DEFAULT_EQ_INDEX)
        .set(5, band)
        .set(6, 0x00)
        .set(7, 0x00);

        byte[] iirParams = computeEqCoefficients(freq, gainDb, q, filterType);
        // Coefficients are copied before the fields from offset 28 onward are written, so those
        // fields take precedence if the coefficient bytes reach that far.
        packet.copyFrom(iirParams, 0, 8, iirParams.length);

        putUint16Le(packet, 28, freq);
        putSignedFixed8_8(packet, 30, q);
        putSignedFixed8_8(packet, 32, gainDb);
        packet.set(34, filterType & 0xFF)
            .set(35, spvEqGainOffset)
            .set(36, SPV_PROTOCOL_EQ_NUMBER);
        sendWithRetry(packet.build(), "UPDATE_EQ_PARAM band=" + band);
    }

    /**
     * Same packet layout as setSpvPeq, but with the SET_ADC_EQ code, a band limited to 0..4, and a
     * fixed 4 instead of the EQ number at byte 36.
     */
    public synchronized void setSpvAdcEq(int band, int freq, double gainDb, double q, int filterType) {
        if (band < 0 || band > 4) {
            throw new IllegalArgumentException(AppStrings.get(R.string.spv_error_adc_eq_band_range, 0, 4));
        }
        ByteArrayBuilder packet = createCommand(
            SPV_REQUEST_TYPE_WRITE,
            SPV_CODE_SET_ADC_EQ,
            33
        )
        .set(4, SPV_DEFAULT_EQ_INDEX)
        .set(5, band)
        .set(6, 0x00)
        .set(7, 0x00);

        byte[] iirParams = computeEqCoefficients(freq, gainDb, q, filterType);
        packet.copyFrom(iirParams, 0, 8, iirParams.length);
        putUint16Le(packet, 28, freq);
        putSignedFixed8_8(packet, 30, q);
        putSignedFixed8_8(packet, 32, gainDb);
        packet.set(34, filterType & 0xFF)
            .set(35, spvEqGainOffset)
            .set(36, 4);

        sendWithRetry(packet.build(), "SET_ADC_EQ band=" + band);
    }

    /**
     * Masks of 0xFF select all bands and channels; a failed send becomes a RuntimeException here.
     */
    public synchronized void updateAllEqParamsToReg() {
        if (!updateEqParamsToReg(0xFF, 0xFF)) {
            throw new RuntimeException(AppStrings.get(R.string.spv_error_update_eq_register_failed));
        }
    }

    /**
     * Four content bytes: EQ index, a zero byte, and the two masks, each cut to its low 8 bits.
     * The retry loop matches sendWithRetry, but it returns false instead of throwing after the
     * third failure.
     */
    public synchronized boolean updateEqParamsToReg(int bandMask, int channelMask) {
        byte[] command = createCommand(
            SPV_REQUEST_TYPE_WRITE,
            SPV_CODE_UPDATE_EQ_PARAM_TO_REG,
            4
        )
        .set(4, SPV_DEFAULT_EQ_INDEX)
        .set(5, 0x00)
        .set(6, bandMask & 0xFF)
        .set(7, channelMask & 0xFF)
        .build();
        int maxRetries = 3;
        for (int i = 0; i < maxRetries; i++) {
            if (transmitter.sendSpvMsg(command)) {
                sleepAfterSend();
                return true;
            }
            if (i < maxRetries - 1) {
                Log.w(TAG, "Failed to send UPDATE_EQ_PARAM_TO_REG, retry " + (i + 1) + "/" + maxRetries);
                ThreadUtil.sleep(SPV_RETRY_DELAY_MS);
            }
        }
        return false;
    }

    /**
     * Content is the 4-byte address followed by the data, capped at 60 bytes, so at most 56 data
     * bytes fit; 10 data bytes give a content length of 14. Null or empty data sends the address
     * alone.
     */
    public synchronized void writeRegister(int regAddr32, byte[] data) {
        int safeLength = data == null ? 0 : data.length;
        int contentLength = 4 + safeLength;
        if (contentLength > 60) {
            throw new IllegalArgumentException(AppStrings.get(R.string.spv_error_register_write_payload_exceeds, 60));
        }
        ByteArrayBuilder builder = createCommand(SPV_REQUEST_TYPE_WRITE, SPV_CODE_REG_READWRITE, contentLength);
        putInt32Le(builder, 4, regAddr32);
        if (data != null && data.length > 0) {
            builder.copyFrom(data, 0, 8, data.length);
        }
        sendWithRetry(builder.build(), "REG_WRITE");
    }

    /**
     * The request carries only the 4-byte address; byteCount is never sent and only decides how
     * many reply bytes are copied from offset 4. A missing or mismatched reply yields an empty
     * array rather than an exception, and byteCount 0 always yields an empty array.
     */
    public synchronized byte[] readRegister(int regAddr32, int byteCount) {
        if (byteCount < 0 || byteCount > 56) {
            throw new IllegalArgumentException(AppStrings.get(R.string.spv_error_register_read_length_range, 0, 56));
        }
        byte[] commandHeader = createCommand(
            SPV_REQUEST_TYPE_READ,
            SPV_CODE_REG_READWRITE,
            4
        ).build();

        // The header bytes are copied into a fresh builder and the address is written after them
        // at offsets 4 to 7.
        ByteArrayBuilder cmd = ByteArrayBuilder.createSpv();
        cmd.copyFrom(commandHeader, 0, 0, commandHeader.length);
        putInt32Le(cmd, 4, regAddr32);
        byte[] rsp = transmitter.recvSpvMsg(cmd.build(), SPV_BUFFER_SIZE);
        if (rsp != null && rsp.length >= 4 + byteCount && rsp[2] == SPV_CODE_REG_READWRITE) {
            return Arrays.copyOfRange(rsp, 4, 4 + byteCount);
        }
        return new byte[0];
    }

    /**
     * Layout: channel at 4, device address at 5, register address little-endian at 6 and 7,
     * address mode at 8, data length at 9, data from 10. The content cap of 60 leaves room for at
     * most 54 data bytes.
     */
    public synchronized void writeI2c(int channel, int i2cAddr, int regAddr, int regAddrMode, byte[] data) {
        int dataLen = data == null ? 0 : data.length;
        int contentLength = 6 + dataLen;
        if (contentLength > 60) {
            throw new IllegalArgumentException(AppStrings.get(R.string.spv_error_i2c_write_payload_exceeds, 60));
        }
        ByteArrayBuilder cmd = createCommand(
            SPV_REQUEST_TYPE_WRITE,
            SPV_CODE_I2C_READWRITE,
            contentLength
        )
        .set(4, channel & 0xFF)
        .set(5, i2cAddr & 0xFF);

        putUint16Le(cmd, 6, regAddr);
        cmd.set(8, regAddrMode & 0xFF).set(9, dataLen & 0xFF);
        if (dataLen > 0) {
            cmd.copyFrom(data, 0, 10, dataLen);
        }
        sendWithRetry(cmd.build(), "I2C_WRITE");
    }

    /**
     * Same fields as writeI2c, with byteCount in byte 9 in place of the data length; it is cut to
     * 8 bits, so 256 is sent as 0.
     */
    public synchronized byte[] readI2c(int channel, int i2cAddr, int regAddr, int regAddrMode, int byteCount) {
        ByteArrayBuilder cmd = createCommand(
            SPV_REQUEST_TYPE_READ,
            SPV_CODE_I2C_READWRITE,
            6
        )
        .set(4, channel & 0xFF)
        .set(5, i2cAddr & 0xFF);

        putUint16Le(cmd, 6, regAddr);
        cmd.set(8, regAddrMode & 0xFF).set(9, byteCount & 0xFF);

        byte[] rsp = transmitter.recvSpvMsg(cmd.build(), SPV_BUFFER_SIZE);
        if (rsp == null || rsp.length < 10 || rsp[2] != SPV_CODE_I2C_READWRITE) {
            return new byte[0];
        }
        // Uses the device's count from byte 9 but never reads past the reply: a count of 20 in a
        // 25-byte reply yields 15 bytes.
        int readCount = Math.min(rsp[9] & 0xFF, Math.max(0, rsp.length - 10));
        return Arrays.copyOfRange(rsp, 10, 10 + readCount);
    }

    /**
     * The payload is always 40 data bytes: longer input keeps its first 40, shorter input is
     * padded with zeros, so the content length is always 44. Arrays.copyOf works on a copy, so the
     * caller's array is unchanged.
     */
    public synchronized void writeFlashData(int flashAddr, byte[] data) {
        byte[] payload = data == null ? new byte[0] : Arrays.copyOf(data, Math.min(data.length, 40));
        ByteArrayBuilder cmd = createCommand(
            SPV_REQUEST_TYPE_WRITE,
            SPV_CODE_READWRITE_FLASH_DATA,
            44
        );
        putInt32Le(cmd, 4, flashAddr);
        cmd.copyFrom(payload, 0, 8, payload.length);

        if (payload.length < 40) {
            cmd.fill(8 + payload.length, 8 + 40, (byte) 0x00);
        }
        sendWithRetry(cmd.build(), "FLASH_WRITE");
    }

    /**
     * Needs a reply of at least 48 bytes and returns bytes 8 to 47, the same 40-byte block size
     * that writeFlashData sends; bytes 4 to 7 are skipped. Any failure returns an empty array.
     */
    public synchronized byte[] readFlashData(int flashAddr) {
        ByteArrayBuilder cmd = createCommand(
            SPV_REQUEST_TYPE_READ,
            SPV_CODE_READWRITE_FLASH_DATA,
            4
        );
        putInt32Le(cmd, 4, flashAddr);

        byte[] rsp = transmitter.recvSpvMsg(cmd.build(), SPV_BUFFER_SIZE);
        if (rsp == null || rsp.length < 48 || rsp[2] != SPV_CODE_READWRITE_FLASH_DATA) {
            return new byte[0];
        }
        return Arrays.copyOfRange(rsp, 8, 48);
    }

    /**
     * Assembles reply bytes 4 to 7 little-endian into an unsigned 32-bit value held in a long. A
     * failed read returns 0, so a result of 0 cannot be told apart from a device id of 0.
     */
    public synchronized long readChipId() {
        byte[] cmd = createCommand(
            SPV_REQUEST_TYPE_READ,
            SPV_CODE_READ_CHIP_ID,
            0
        ).build();

        byte[] rsp = transmitter.recvSpvMsg(cmd, SPV_BUFFER_SIZE);
        if (rsp == null || rsp.length < 8 || rsp[2] != SPV_CODE_READ_CHIP_ID) {
            return 0;
        }
        return (rsp[4] & 0xFFL)
            | ((rsp[5] & 0xFFL) << 8)
            | ((rsp[6] & 0xFFL) << 16)
            | ((rsp[7] & 0xFFL) << 24);
    }

    public synchronized void switchCs43131Filter(int filterType) {
        validateCs43131FilterType(filterType);
        sendWithRetry(
            createCommand(
                SPV_REQUEST_TYPE_WRITE,
                SPV_CODE_SWITCH_CS43131_FILTER,
                1
            ).set(4, filterType & 0xFF).build(),
            "SWITCH_CS43131_FILTER"
        );
    }

    /**
     * Returns the stored byte as is, without checking it against the 1..5 range that
     * switchCs43131Filter enforces.
     */
    public synchronized int getCs43131FilterType() {
        return readSingleByteValue(SPV_CODE_SWITCH_CS43131_FILTER, "SWITCH_CS43131_FILTER");
    }

    public synchronized void setPcbaShortPressFunction(int mode) {
        sendWithRetry(
            createCommand(
                SPV_REQUEST_TYPE_WRITE,
                SPV_CODE_PCBA_SHORT_PRESS_FUNCTION,
                1
            ).set(4, mode & 0xFF).build(),
            "SET_PCBA_SHORT_PRESS_FUNCTION"
        );
    }

    public synchronized void setPcbaLongPressFunction(int mode) {
        sendWithRetry(
            createCommand(
                SPV_REQUEST_TYPE_WRITE,
                SPV_CODE_PCBA_LONG_PRESS_FUNCTION,
                1
            ).set(4, mode & 0xFF).build(),
            "SET_PCBA_LONG_PRESS_FUNCTION"
        );
    }

    /**
     * The name is trimmed and encoded as US-ASCII, where characters outside ASCII become '?'. It
     * is capped at 59 bytes, its length goes at offset 4 and its bytes from 5, so "Link One" gives
     * 8 bytes and a content length of 9. Null sends an empty name.
     */
    public synchronized void setSpvDeviceName(String deviceName) {
        byte[] nameBytes = deviceName == null ? new byte[0] : deviceName.trim().getBytes(StandardCharsets.US_ASCII);

        int maxLength = SPV_BUFFER_SIZE - 5;
        if (nameBytes.length > maxLength) {
            nameBytes = Arrays.copyOf(nameBytes, maxLength);
        }

        ByteArrayBuilder cmd = createCommand(
            SPV_REQUEST_TYPE_WRITE,
            SPV_CODE_SET_PRODUCT_NAME,
            nameBytes.length + 1
        )
        .set(4, nameBytes.length);

        if (nameBytes.length > 0) {
            cmd.copyFrom(nameBytes, 0, 5, nameBytes.length);
        }

        sendWithRetry(cmd.build(), "SET_PRODUCT_NAME");
    }

    /**
     * Channel label as a 16-bit value at 4 and balance as signed 8.8 at 6 make up four content
     * bytes.
     */
    public synchronized void setSpvChannelBalance(int channelLabel, double balance) {
        ByteArrayBuilder cmd = createCommand(
            SPV_REQUEST_TYPE_WRITE,
            SPV_CODE_LR_CHANNEL_BALANCE,
            4
        );
        putUint16Le(cmd, 4, channelLabel);
        putSignedFixed8_8(cmd, 6, balance);
        sendWithRetry(cmd.build(), "SET_LR_CHANNEL_BALANCE");
    }

    /**
     * A single content byte of 0x01 at offset 4.
     */
    public synchronized void spvFactoryReset() {
        sendWithRetry(
            createCommand(
                SPV_REQUEST_TYPE_WRITE,
                SPV_CODE_FACTORY_RESET,
                1
            ).set(4, 0x01).build(),
            "FACTORY_RESET"
        );
    }

    public synchronized void spvLedSwitch(int status) {
        validateBinarySwitchValue(status, "LED switch");
        sendWithRetry(
            createCommand(
                SPV_REQUEST_TYPE_WRITE,
                SPV_CODE_LED_SWITCH,
                1
            ).set(4, status & 0xFF).build(),
            "LED_SWITCH"
        );
    }

    public synchronized boolean isSpvLedEnabled() {
        return readSingleByteValue(SPV_CODE_LED_SWITCH, "LED_SWITCH") != 0;
    }

    public synchronized void setSpvPresetDacGain(int presetGain) {
        validatePresetDacGain(presetGain);
        sendWithRetry(
            createCommand(
                SPV_REQUEST_TYPE_WRITE,
                SPV_CODE_PRESET_DAC_GAIN_SWITCH,
                1
            ).set(4, presetGain & 0xFF).build(),
            "PRESET_DAC_GAIN_SWITCH"
        );
    }

    public synchronized int getSpvPresetDacGain() {
        return readSingleByteValue(SPV_CODE_PRESET_DAC_GAIN_SWITCH, "PRESET_DAC_GAIN_SWITCH");
    }

    /**
     * Reads back with the SET_ADC_GAIN_OFFSET code and decodes the value as signed 8.8, the same
     * encoding setSpvAdcGainOffset writes.
     */
    public synchronized double getSpvAdcGain() {
        return readSignedFixed8_8Value(SPV_CODE_SET_ADC_GAIN_OFFSET, "SET_ADC_GAIN_OFFSET");
    }

    public synchronized void setNoiseCancelingEnabled(boolean enabled) {
        sendWithRetry(
            createCommand(
                SPV_REQUEST_TYPE_WRITE,
                SPV_CODE_NOISE_CANCELING_SWITCH,
                1
            ).set(4, enabled ? 0x01 : 0x00).build(),
            "NOISE_CANCELING_SWITCH"
        );
    }

    /**
     * Same four-byte layout as setSpvChannelBalance: the microphone index as 16 bits at 4, and the
     * gain as signed 8.8 at 6.
     */
    public synchronized void setMasterSlaveMicGain(int micIndex, double gainDb) {
        ByteArrayBuilder cmd = createCommand(
            SPV_REQUEST_TYPE_WRITE,
            SPV_CODE_SET_MASTER_SLAVE_MIC_GAIN,
            4
        );
        putUint16Le(cmd, 4, micIndex);
        putSignedFixed8_8(cmd, 6, gainDb);
        sendWithRetry(cmd.build(), "SET_MASTER_SLAVE_MIC_GAIN");
    }

    public synchronized void setCs43131WorkingMode(int boostMode) {
        validateBinarySwitchValue(boostMode, "CS43131 working mode");
        sendWithRetry(
            createCommand(
                SPV_REQUEST_TYPE_WRITE,
                SPV_CODE_SET_CS43131_WORKING_MODE,
                1
            ).set(4, boostMode & 0xFF).build(),
            "SET_CS43131_WORKING_MODE"
        );
    }

    public synchronized int getCs43131WorkingMode() {
        return readSingleByteValue(SPV_CODE_SET_CS43131_WORKING_MODE, "SET_CS43131_WORKING_MODE");
    }

    /**
     * Uses code 0xFF directly, with no content bytes.
     */
    public synchronized void enterSpvUpdateMode() {
        sendWithRetry(
            createCommand(
                SPV_REQUEST_TYPE_WRITE,
                (byte) 0xFF,
                0
            ).build(),
            "ENTER_FIRMWARE_UPGRADE_MODE"
        );
    }

    public synchronized void establishHostConnection() {
        sendWithRetry(
            createCommand(
                SPV_REQUEST_TYPE_WRITE,
                SPV_CODE_HOST_CONNECTION,
                0
            ).build(),
            "HOST_CONNECTION"
        );
    }

    public synchronized void set3dModeEnabled(boolean enabled) {
        sendWithRetry(
            createCommand(
                SPV_REQUEST_TYPE_WRITE,
                SPV_CODE_3D_MODE_SWITCH,
                1
            ).set(4, enabled ? 0x01 : 0x00).build(),
            "3D_MODE_SWITCH"
        );
    }

    public synchronized boolean is3dModeEnabled() {
        return readSingleByteValue(SPV_CODE_3D_MODE_SWITCH, "3D_MODE_SWITCH") != 0;
    }

    public synchronized void set3dModePreset(int presetIndex) {
        if (presetIndex < 0 || presetIndex > 2) {
            throw new IllegalArgumentException(AppStrings.get(R.string.spv_error_3d_mode_preset_range));
        }
        sendWithRetry(
            createCommand(
                SPV_REQUEST_TYPE_WRITE,
                SPV_CODE_3D_MODE_CONFIG,
                1
            ).set(4, presetIndex & 0xFF).build(),
            "3D_MODE_CONFIG"
        );
    }

    public synchronized int get3dModePreset() {
        return readSingleByteValue(SPV_CODE_3D_MODE_CONFIG, "3D_MODE_CONFIG");
    }

    /**
     * Only -4 to 0 pass. Masking stores the value as one two's-complement byte, so -4 is sent as
     * 0xFC, and get3dGain reverses this.
     */
    public synchronized void set3dGain(int gain) {
        if (gain < -4 || gain > 0) {
            throw new IllegalArgumentException(AppStrings.get(R.string.spv_error_3d_gain_range));
        }
        sendWithRetry(
            createCommand(
                SPV_REQUEST_TYPE_WRITE,
                SPV_CODE_3D_GAIN,
                1
            ).set(4, gain & 0xFF).build(),
            "3D_GAIN"
        );
    }

    public synchronized int get3dGain() {
        int value = readSingleByteValue(SPV_CODE_3D_GAIN, "3D_GAIN");
        // Turns the unsigned byte back into a signed value: 252 becomes -4, while 0 to 127 stay as
        // they are.
        return value > 127 ? value - 256 : value;
    }

    /**
     * Needs exactly eight angles, each from 0 to 359. Channel i is written as 16 bits
     * little-endian at offset 4 + 2i, giving 16 content bytes.
     */
    public synchronized void setSoundSourcePosition(int[] positions) {
        if (positions == null || positions.length != SOUND_CHANNEL_COUNT) {
            throw new IllegalArgumentException(AppStrings.get(R.string.spv_error_sound_position_channels));
        }
        for (int position : positions) {
            if (position < 0 || position > 359) {
                throw new IllegalArgumentException(AppStrings.get(R.string.spv_error_sound_position_angle_range));
            }
        }

        ByteArrayBuilder cmd = createCommand(
            SPV_REQUEST_TYPE_WRITE,
            SPV_CODE_SOUND_SOURCE_POSITION,
            SOUND_CHANNEL_COUNT * 2
        );
        for (int i = 0; i < SOUND_CHANNEL_COUNT; i++) {
            putUint16Le(cmd, 4 + i * 2, positions[i]);
        }
        sendWithRetry(cmd.build(), "SOUND_SOURCE_POSITION");
    }

    public synchronized int[] getSoundSourcePosition() {
        byte[] rsp = transmitter.recvSpvMsg(
            createCommand(
                SPV_REQUEST_TYPE_READ,
                SPV_CODE_SOUND_SOURCE_POSITION,
                0
            ).build(),
            SPV_BUFFER_SIZE
        );
        // Eight 16-bit angles from offset 4 mean the reply must hold at least 20 bytes.
        if (rsp == null || rsp.length < 4 + SOUND_CHANNEL_COUNT * 2 || rsp[2] != SPV_CODE_SOUND_SOURCE_POSITION) {
            throw new RuntimeException(AppStrings.get(R.string.spv_error_read_failed));
        }

        int[] positions = new int[SOUND_CHANNEL_COUNT];
        for (int i = 0; i < SOUND_CHANNEL_COUNT; i++) {
            int offset = 4 + i * 2;
            positions[i] = (rsp[offset] & 0xFF) | ((rsp[offset + 1] & 0xFF) << 8);
        }
        return positions;
    }

    /**
     * The enabled flag goes at offset 4 and the level's low 8 bits at offset 5.
     */
    public synchronized void setReverbConfig(boolean enabled, int level) {
        sendWithRetry(
            createCommand(
                SPV_REQUEST_TYPE_WRITE,
                SPV_CODE_REVERB_CONFIG,
                2
            ).set(4, enabled ? 0x01 : 0x00)
                .set(5, level & 0xFF)
                .build(),
            "REVERB_CONFIG"
        );
    }

    /**
     * Reads only byte 4, the enabled flag in setReverbConfig's layout; getReverbValue reads the
     * level from byte 5.
     */
    public synchronized boolean isReverbEnabled() {
        return readSingleByteValue(SPV_CODE_REVERB_CONFIG, "REVERB_CONFIG") != 0;
    }

    public synchronized int getReverbValue() {
        byte[] rsp = transmitter.recvSpvMsg(
            createCommand(
                SPV_REQUEST_TYPE_READ,
                SPV_CODE_REVERB_CONFIG,
                0
            ).build(),
            SPV_BUFFER_SIZE
        );
        if (rsp == null || rsp.length < 6 || rsp[2] != SPV_CODE_REVERB_CONFIG) {
            throw new RuntimeException(AppStrings.get(R.string.spv_error_read_failed));
        }
        return rsp[5] & 0xFF;
    }

    public synchronized void setUsbUacFormat(int formatIndex) {
        if (formatIndex < 0 || formatIndex > 2) {
            throw new IllegalArgumentException(AppStrings.get(R.string.spv_error_usb_uac_format_range));
        }
        sendWithRetry(
            createCommand(
                SPV_REQUEST_TYPE_WRITE,
                SPV_CODE_USB_UAC_FORMAT,
                1
            ).set(4, formatIndex & 0xFF).build(),
            "USB_UAC_FORMAT"
        );
    }

    public synchronized int getUsbUacFormat() {
        return readSingleByteValue(SPV_CODE_USB_UAC_FORMAT, "USB_UAC_FORMAT");
    }

    public synchronized void setEarMonitorEnabled(boolean enabled) {
        sendWithRetry(
            createCommand(
                SPV_REQUEST_TYPE_WRITE,
                SPV_CODE_EAR_MONITOR_SWITCH,
                1
            ).set(4, enabled ? 0x01 : 0x00).build(),
            "EAR_MONITOR_SWITCH"
        );
    }

    public synchronized boolean isEarMonitorEnabled() {
        return readSingleByteValue(SPV_CODE_EAR_MONITOR_SWITCH, "EAR_MONITOR_SWITCH") != 0;
    }

    /**
     * Upper bound on the firmware version string length for every parse attempt and for the
     * plausibility check.
     */
    private static final int SPV_FIRMWARE_VERSION_MAX_LENGTH = 32;

    /**
     * Three decodings are tried in order, and the first that gives a plausible string wins. If
     * none does, the last attempt still returns an empty string, as does a reply that is missing
     * or has the wrong code.
     */
    public synchronized String getSpvFirmwareVersion() {
        byte[] cmd = createCommand(
            SPV_REQUEST_TYPE_READ,
            SPV_CODE_GET_CHIP_FIRMWARE_CODE,
            0
        ).build();

        byte[] rsp = transmitter.recvSpvMsg(cmd, SPV_BUFFER_SIZE);
        if (rsp == null || rsp.length < 4 || rsp[2] != SPV_CODE_GET_CHIP_FIRMWARE_CODE) {
            return "";
        }

        // Byte 3 normally holds the content length. When it is printable, the text is read as
        // starting at index 3; for example, a 0x31 there is taken as the character '1'.
        if (isPrintableAscii(rsp[3])) {
            String versionFromPrintableContent = parseFirmwareVersionAscii(
                rsp,
                3,
                Math.min(SPV_FIRMWARE_VERSION_MAX_LENGTH, rsp.length - 3)
            );
            if (!versionFromPrintableContent.isEmpty()) {
                return versionFromPrintableContent;
            }
        }

        // Second attempt: the header's length byte is used as the text length from offset 4, but
        // only if the reply holds that many bytes and the length is within the 32-character cap.
        int declaredLength = unsignedLength(rsp);
        int availableLength = Math.max(0, rsp.length - 4);
        if (declaredLength > 0
            && declaredLength <= availableLength
            && declaredLength <= SPV_FIRMWARE_VERSION_MAX_LENGTH) {
            String versionFromDeclaredLength = parseFirmwareVersionAscii(rsp, 4, declaredLength);
            if (!versionFromDeclaredLength.isEmpty()) {
                return versionFromDeclaredLength;
            }
        }

        // Last attempt: up to 32 bytes from offset 4, stopping at the first zero or non-printable
        // byte.
        return parseFirmwareVersionAscii(rsp, 4, Math.min(SPV_FIRMWARE_VERSION_MAX_LENGTH, availableLength));
    }

    /**
     * sendWithRetry throws on failure, so the timestamp is only recorded once the save command has
     * been sent.
     */
    public synchronized void saveSpvPeq() {
        sendWithRetry(
            createCommand(
                SPV_REQUEST_TYPE_WRITE,
                SPV_CODE_SAVE_EQ_TO_FLASH,
                0
            ).build(),
            "SAVE_EQ_TO_FLASH"
        );
        lastSpvPeqSaveMillis = System.currentTimeMillis();
    }

    /**
     * Reads eight bands one at a time and returns int[] freqs, double[] gains, double[] qs and
     * int[] filterTypes, plus gainOffset as a Double. A failure on any band throws, so no partial
     * map is ever returned. It also replaces spvEqGainOffset as a side effect.
     */
    public synchronized HashMap<String, Object> getSpvPeq() {
        final int numBands = 8;

        waitForSpvPeqFlashSettle();

        // One builder is reused for every band, and only byte 5 (the band) changes between
        // requests.
        ByteArrayBuilder readCommand = createCommand(
            SPV_REQUEST_TYPE_READ,
            SPV_CODE_UPDATE_EQ_PARAM,
            4
        )
        .set(4, SPV_DEFAULT_EQ_INDEX)
        .set(6, 0x00)
        .set(7, 0x00);

        int[] freqs = new int[numBands];
        double[] gains = new double[numBands];
        double[] qs = new double[numBands];
        int[] filterTypes = new int[numBands];
        byte lastEqGainOffset = 0x00;

        for (int band = 0; band < numBands; band++) {
            readCommand.set(5, band);

            // readSpvPeqBand returns null after three bad attempts, and the null then fails the
            // validity check just below.
            byte[] rsp = readSpvPeqBand(readCommand, band);

            if (!isValidSpvPeqResponse(rsp, band)) {
                throw new RuntimeException(AppStrings.get(R.string.spv_error_read_failed));
            }

            // Both layouts are decoded. The full layout wins when the byte-36 marker is present;
            // the short layout is used only when the full decode fails; otherwise full is
            // preferred, and the case is logged if both were plausible. Neither plausible throws.
            SpvPeqValue parsedFull = tryParseSpvPeqValue(rsp, SPV_PEQ_FULL_FORMAT_BASE);
            SpvPeqValue parsedShort = tryParseSpvPeqValue(rsp, SPV_PEQ_SHORT_FORMAT_BASE);

            boolean hasPeqTail = hasFullSpvPeqTail(rsp);
            SpvPeqValue selected;
            if (hasPeqTail && parsedFull != null) {
                selected = parsedFull;
            } else if (parsedShort != null && parsedFull == null) {
                selected = parsedShort;
            } else if (parsedFull != null) {
                selected = parsedFull;
                if (parsedShort != null) {
                    Log.i(TAG, "Ambiguous PEQ response for band " + band + ", prefer full-format decode, raw=" + toHexString(rsp));
                }
            } else {
                selected = null;
            }

            if (selected == null) {
                Log.w(TAG, "Unsupported PEQ response for band " + band + ", responseLength=" + rsp.length
                    + ", raw=" + toHexString(rsp));
                throw new RuntimeException(AppStrings.get(R.string.spv_error_read_failed));
            }

            freqs[band] = selected.freq;
            qs[band] = selected.q;
            gains[band] = selected.gain;
            filterTypes[band] = selected.filterType;
            // Each reply longer than 35 bytes overwrites the offset, so the value kept comes from
            // the last such band, or stays 0 if no reply reaches byte 35.
            if (rsp.length > 35) {
                lastEqGainOffset = rsp[35];
            }

            if (band < numBands - 1) {
                ThreadUtil.sleep(SPV_PEQ_BAND_SETTLE_MS);
            }
        }

        // Later setSpvPeq and setSpvAdcEq packets will carry the offset the device just reported.
        spvEqGainOffset = lastEqGainOffset;

        HashMap<String, Object> stateMap = new HashMap<>();
        stateMap.put("freqs", freqs);
        stateMap.put("gains", gains);
        stateMap.put("qs", qs);
        stateMap.put("filterTypes", filterTypes);
        stateMap.put("gainOffset", (double) lastEqGainOffset);

        return stateMap;
    }

    /**
     * If a save happened 600 ms ago, this sleeps 900 ms. It does not wait when no save has
     * happened or when the elapsed time is negative because the clock moved back.
     */
    private void waitForSpvPeqFlashSettle() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastSpvPeqSaveMillis;
        if (lastSpvPeqSaveMillis > 0 && elapsed >= 0 && elapsed < SPV_PEQ_FLASH_SETTLE_MS) {
            ThreadUtil.sleep((int) (SPV_PEQ_FLASH_SETTLE_MS - elapsed));
        }
    }

    /**
     * The native calculator is tried first. Any Throwable, including a linking error or a failing
     * FilterType.fromValue, falls back to the Java calculator, which takes the raw int filter
     * type.
     */
    private byte[] computeEqCoefficients(int frequency, double gainDb, double qValue, int filterType) {
        try {
            return IIRFilterCalculatorNative.computeIIRFilter(
                frequency,
                gainDb,
                qValue,
                IIRFilterCalculator.FilterType.fromValue(filterType)
            );
        } catch (Throwable t) {
            Log.w(TAG, "Native EQ coefficient calculation failed, fallback to Java", t);
            return IIRFilterCalculator.computeIIRFilter(frequency, gainDb, qValue, filterType);
        }
    }

    /**
     * Up to three attempts, waiting 0, 450 and 900 ms before them. Each recvSpvMsg call gets a 500
     * ms timeout and a retry argument of 3, and a fresh build of the shared command. It returns
     * null when no attempt gives a valid reply for this band.
     */
    private byte[] readSpvPeqBand(ByteArrayBuilder readCommand, int band) {
        for (int i = 0; i < SPV_PEQ_READ_ATTEMPTS; i++) {
            if (i > 0) {
                ThreadUtil.sleep(SPV_PEQ_READ_RETRY_DELAY_MS * i);
            }
            byte[] rsp = transmitter.recvSpvMsg(readCommand.build(), SPV_BUFFER_SIZE, SPV_PEQ_READ_TIMEOUT_MS, 3);
            if (isValidSpvPeqResponse(rsp, band)) {
                return rsp;
            }
            Log.w(TAG, "Invalid EQ response for band " + band + ", attempt " + (i + 1) + "/" + SPV_PEQ_READ_ATTEMPTS);
        }
        return null;
    }

    private SpvPeqValue tryParseSpvPeqValue(byte[] rsp, int base) {
        // The block spans base to base + 6, so the short layout needs at least 15 bytes and the
        // full layout at least 35.
        if (rsp == null || rsp.length <= base + 6) {
            return null;
        }

        // Q and gain are 8.8 fixed point, little-endian (fraction byte first)
        int freq = (rsp[base] & 0xFF) | ((rsp[base + 1] & 0xFF) << 8);
        // Q is unsigned 8.8, with the integer in the high byte: 00 01 reads as 1.0 and B3 00 as
        // 179/256, about 0.70. Gain uses a signed high byte plus a positive fraction, which equals
        // two's complement divided by 256, so 80 FC reads as -4 + 0.5 = -3.5.
        double q = (rsp[base + 3] & 0xFF) + (rsp[base + 2] & 0xFF) / 256.0;
        double gain = rsp[base + 5] + (rsp[base + 4] & 0xFF) / 256.0;
        int filterType = rsp[base + 6] & 0xFF;
        if (!isPlausibleSpvPeqValue(freq, gain, q, filterType)) {
            return null;
        }
        return new SpvPeqValue(freq, gain, q, filterType);
    }

    /**
     * Checks the byte-36 marker, the same position where setSpvPeq writes SPV_PROTOCOL_EQ_NUMBER;
     * a reply of 36 bytes or fewer has no marker.
     */
    private boolean hasFullSpvPeqTail(byte[] rsp) {
        if (rsp == null || rsp.length <= 36) {
            return false;
        }
        int version = rsp[36] & 0xFF;
        return version == SPV_PROTOCOL_EQ_NUMBER || version == SPV_LEGACY_EQ_NUMBER || version == 0x09;
    }

    private boolean isValidSpvPeqResponse(byte[] rsp) {
        return rsp != null && rsp.length >= 4 && rsp[2] == SPV_CODE_UPDATE_EQ_PARAM;
    }

    /**
     * The band echo at byte 5 is compared only when the reply reaches that far; a shorter reply
     * with the right code is accepted.
     */
    private boolean isValidSpvPeqResponse(byte[] rsp, int band) {
        if (!isValidSpvPeqResponse(rsp)) {
            return false;
        }
        return rsp.length <= 5 || (rsp[5] & 0xFF) == band;
    }

    /**
     * All bounds are inclusive, so a frequency of 20 passes, 19 fails, and Q at exactly 10.0
     * passes.
     */
    private boolean isPlausibleSpvPeqValue(int freq, double gainDb, double qValue, int filterType) {
        return freq >= SPV_PEQ_MIN_FREQ
            && freq <= SPV_PEQ_MAX_FREQ
            && gainDb >= SPV_PEQ_MIN_GAIN
            && gainDb <= SPV_PEQ_MAX_GAIN
            && qValue >= SPV_PEQ_MIN_Q
            && qValue <= SPV_PEQ_MAX_Q
            && isValidSpvFilterType(filterType);
    }

    /**
     * Accepts every integer from LOW_SHELF's value through HIGH_PASS's value, inclusive.
     */
    private boolean isValidSpvFilterType(int filterType) {
        return filterType >= IIRFilterCalculator.FilterType.LOW_SHELF.getValue()
            && filterType <= IIRFilterCalculator.FilterType.HIGH_PASS.getValue();
    }

    /**
     * Formats bytes as uppercase two-digit hex separated by spaces, for log messages; null or
     * empty input gives an empty string.
     */
    private String toHexString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Plausible means non-empty, no longer than 32 characters, and containing at least one digit.
     */
    private boolean isPlausibleFirmwareVersion(String version) {
        if (version == null || version.isEmpty() || version.length() > SPV_FIRMWARE_VERSION_MAX_LENGTH) {
            return false;
        }

        for (int i = 0; i < version.length(); i++) {
            if (Character.isDigit(version.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies bytes from offset until a zero byte, a non-printable byte, maxLength, or the end of
     * the array, then trims the result. The string is returned only when plausible, otherwise
     * empty; "V1.2" is kept, while "abc" gives "" because it has no digit.
     */
    private String parseFirmwareVersionAscii(byte[] payload, int offset, int maxLength) {
        if (payload == null || offset < 0 || offset >= payload.length || maxLength <= 0) {
            return "";
        }

        int end = Math.min(payload.length, offset + maxLength);
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < end; i++) {
            byte b = payload[i];
            if (b == 0 || !isPrintableAscii(b)) {
                break;
            }
            sb.append((char) (b & 0xFF));
        }

        String version = sb.toString().trim();
        return isPlausibleFirmwareVersion(version) ? version : "";
    }

    /**
     * Printable means 0x20 (space) through 0x7E inclusive.
     */
    private boolean isPrintableAscii(byte b) {
        int value = b & 0xFF;
        return value >= 0x20 && value <= 0x7E;
    }

    /**
     * Immutable holder for one band decoded by tryParseSpvPeqValue, created only after the values
     * pass the plausibility check.
     */
    private static final class SpvPeqValue {
        private final int freq;
        private final double gain;
        private final double q;
        private final int filterType;

        private SpvPeqValue(int freq, double gain, double q, int filterType) {
            this.freq = freq;
            this.gain = gain;
            this.q = q;
            this.filterType = filterType;
        }
    }
}
