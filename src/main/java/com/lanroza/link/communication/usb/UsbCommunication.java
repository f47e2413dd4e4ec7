/*
 * Facade that owns one USB connection manager, a message transmitter, an SPV protocol layer built
 * on that transmitter and an upgrade manager, exposed as a process-wide singleton. Opening
 * installs a validation callback on the connection manager. When a connection comes up, that
 * callback pushes the connection and endpoints into both the transmitter and the upgrade manager,
 * checks the device, and clears both modules if the check fails. The upgrade path swaps in a
 * handshake-based validator and reopens the channel, and startSpvUpgrade puts the runtime probe
 * back afterwards. Most other methods forward straight to the protocol layer. Several PEQ-related
 * methods synchronize on this instance, so a batch profile apply cannot interleave with them.
 */
package com.lanroza.link.communication.usb;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.lanroza.link.communication.base.BaseCommunication;
import com.lanroza.link.communication.listener.CommunicationListener;
import com.lanroza.link.communication.usb.manager.UsbConnectionManager;
import com.lanroza.link.communication.usb.manager.UsbMessageTransmitter;
import com.lanroza.link.communication.usb.protocol.SpvProtocol;
import com.lanroza.link.communication.usb.upgrade.SpvUpgradeManager;

import java.io.IOException;
import java.util.HashMap;

public class UsbCommunication implements BaseCommunication {

    /**
     * Created lazily by getInstance with double-checked locking. It is volatile so that a thread
     * seeing it non-null also sees a fully constructed object.
     */
    private static volatile UsbCommunication Instance;

    private final UsbConnectionManager connectionManager;
    private final UsbMessageTransmitter messageTransmitter;
    private final SpvUpgradeManager spvUpgradeManager;
    /**
     * Built over messageTransmitter in the constructor, so it is tied to the same transmitter
     * instance that the validators and updateTransmitterConnection update.
     */
    private final SpvProtocol spvProtocol;
    /**
     * Written and read only through the public setter and getter. Nothing else in this class reads
     * it. It is volatile so a value set on one thread is visible on others.
     */
    private volatile boolean spvUpgradeSessionActive = false;
    /**
     * Replaced by each open call with the most recent listener.
     */
    private CommunicationListener communicationListener;

    /**
     * Constructor
     * @param context Android context
     */
    public UsbCommunication(Context context) {
        // Initialize sub-modules
        connectionManager = new UsbConnectionManager(context);
        // Must be created before spvProtocol, which takes it as its constructor argument.
        messageTransmitter = new UsbMessageTransmitter();
        spvProtocol = new SpvProtocol(messageTransmitter);
        spvUpgradeManager = new SpvUpgradeManager();
    }

    /**
     * Get singleton instance
     * @param context Android context
     * @return UsbCommunication instance
     */
    public static UsbCommunication getInstance(Context context) {
        if (Instance == null) {
            synchronized (UsbCommunication.class) {
                if (Instance == null) {
                    // Only the first caller's context is used. Later calls return the existing
                    // instance and ignore their argument.
                    Instance = new UsbCommunication(context);
                }
            }
        }
        return Instance;
    }

    /**
     * Open connection
     * @param communicationListener Communication result callback
     */
    @Override
    public void openCommunication(CommunicationListener communicationListener) {
        this.communicationListener = communicationListener;
        // The validator is installed before opening so it is in place when a device comes up. Each
        // open replaces whatever validator was set, including the upgrade handshake one.
        connectionManager.setConnectionListener(this::validateSpvConnection);
        connectionManager.openCommunication(communicationListener);
    }

    /**
     * Open SPV upgrade channel.
     * Switches validation to the upgrade handshake and reopens the channel.
     */
    public void openSpvUpgradeCommunication(CommunicationListener communicationListener) {
        this.communicationListener = communicationListener;
        // The validator is swapped before the reopen, so the new connection is checked by the
        // upgrade handshake instead of the runtime probe.
        connectionManager.setConnectionListener(this::validateSpvUpgradeConnection);
        connectionManager.reopenCommunication(communicationListener);
    }

    /**
     * Close connection
     */
    @Override
    public void closeCommunication() {
        connectionManager.closeCommunication();
        // The device is closed through the manager first, then both modules drop their handles,
        // and only then are their executors stopped.
        messageTransmitter.setUsbConnection(null, null, null, null);
        spvUpgradeManager.setUsbConnection(null, null, null, null);
        // Both executors belong to final fields created once in the constructor. This class
        // creates no replacement after shutdown.
        messageTransmitter.shutdownExecutor();
        spvUpgradeManager.shutdownExecutor();
    }


    /**
     * Update transmitter connection parameters
     */
    private void updateTransmitterConnection() {
        // Copies whatever connection and endpoints the manager currently holds into both modules.
        // startSpvUpgrade calls this so the upgrade uses the live connection, even if a failed
        // validation cleared the modules earlier.
        messageTransmitter.setUsbConnection(
                connectionManager.getUsbDeviceConnection(),
                connectionManager.getUsbInterface(),
                connectionManager.getUsbEndpointOut(),
                connectionManager.getUsbEndpointIn());

        spvUpgradeManager.setUsbConnection(
                connectionManager.getUsbDeviceConnection(),
                connectionManager.getUsbInterface(),
                connectionManager.getUsbEndpointOut(),
                connectionManager.getUsbEndpointIn()
        );
    }

    /**
     * SPV connection validation callback.
     */
    private boolean validateSpvConnection(UsbDeviceConnection connection, UsbInterface usbInterface,
                                          UsbEndpoint endpointOut, UsbEndpoint endpointIn) {
        // Sync latest endpoints to protocol/upgrade modules before runtime probe.
        messageTransmitter.setUsbConnection(connection, usbInterface, endpointOut, endpointIn);
        spvUpgradeManager.setUsbConnection(connection, usbInterface, endpointOut, endpointIn);

        // The probe goes through spvProtocol, which reads from the transmitter, so the transmitter
        // had to be updated first. The boolean is returned unchanged to the connection manager as
        // the validation result.
        boolean valid = spvProtocol.probeConnection();
        if (!valid) {
            // Clear transports when the probe fails.
            messageTransmitter.setUsbConnection(null, null, null, null);
            spvUpgradeManager.setUsbConnection(null, null, null, null);
        }
        return valid;
    }

    /**
     * SPV upgrade-channel validation callback.
     * Uses the ODT handshake.
     */
    private boolean validateSpvUpgradeConnection(UsbDeviceConnection connection, UsbInterface usbInterface,
                                                 UsbEndpoint endpointOut, UsbEndpoint endpointIn) {
        // Same sync, check, clear-on-failure sequence as validateSpvConnection, except that the
        // check is the upgrade manager's handshake.
        messageTransmitter.setUsbConnection(connection, usbInterface, endpointOut, endpointIn);
        spvUpgradeManager.setUsbConnection(connection, usbInterface, endpointOut, endpointIn);

        // The handshake gets a new 16-byte buffer. Only a return code of 0 counts as valid, so any
        // other code, such as 1 or -1, fails validation.
        boolean valid = spvUpgradeManager.odtCmdHandshake(new byte[16]) == 0;
        if (!valid) {
            messageTransmitter.setUsbConnection(null, null, null, null);
            spvUpgradeManager.setUsbConnection(null, null, null, null);
        }
        return valid;
    }

    /**
     * Restore default runtime connection validation probe.
     */
    public void restoreSpvRuntimeConnectionValidation() {
        // Called from startSpvUpgrade's finally block, so the runtime probe is back even if the
        // upgrade throws. It changes only the validator used by the next connection; it does not
        // reopen anything.
        connectionManager.setConnectionListener(this::validateSpvConnection);
    }

    /**
     * Set by callers to mark an upgrade in progress. This class does not change its own behaviour
     * based on it.
     */
    public void setSpvUpgradeSessionActive(boolean active) {
        spvUpgradeSessionActive = active;
    }

    public boolean isSpvUpgradeSessionActive() {
        return spvUpgradeSessionActive;
    }

    /**
     * Check connection status
     */
    public boolean isConnected() {
        // These status queries delegate to the connection manager's state. They do not run a fresh
        // probe.
        return connectionManager.isConnected();
    }

    /**
     * Check if jiu device connected.
     */
    public boolean isJiuConnected() {
        return connectionManager.isJiuConnected();
    }

    /**
     * Check if SPV device connected.
     */
    public boolean isSpvConnected() {
        return connectionManager.isSpvConnected();
    }

    /**
     * Device identity and the cache key come from the connection manager, not from the protocol
     * layer.
     */
    public String getProductName() {
        return connectionManager.getProductName();
    }

    public String getCurrentDeviceCacheKey() {
        return connectionManager.getCurrentDeviceCacheKey();
    }
    
    // ==================== SPV Protocol Functions ====================
    
    /**
     * SPV: write register.
     */
     public void writeSpvRegister(int address, byte[] data) {
        // Register, I2C and flash calls pass their arguments through unchanged. This class does no
        // checks on address, length or mode before forwarding.
        spvProtocol.writeRegister(address, data);
    }

    /**
     * SPV: read register.
     */
     public byte[] readSpvRegister(int address, int length) {
        return spvProtocol.readRegister(address, length);
    }

    /**
     * SPV: write I2C.
     */
     public void writeSpvI2c(int mode, int slaveDevAddr, int slaveWorkAddrHigh, int slaveWorkAddrLow, byte[] data) {
        spvProtocol.writeI2c(mode, slaveDevAddr, slaveWorkAddrHigh, slaveWorkAddrLow, data);
    }

    /**
     * SPV: read I2C.
     */
     public byte[] readSpvI2c(int mode, int slaveDevAddr, int slaveWorkAddrHigh, int slaveWorkAddrLow, int length) {
        return spvProtocol.readI2c(mode, slaveDevAddr, slaveWorkAddrHigh, slaveWorkAddrLow, length);
    }

    /**
     * SPV: write flash data.
     */
     public void writeSpvFlashData(int address, byte[] data) {
        spvProtocol.writeFlashData(address, data);
    }

    /**
     * SPV: read flash data.
     */
     public byte[] readSpvFlashData(int flashAddr) {
        return spvProtocol.readFlashData(flashAddr);
    }

    /**
     * SPV: read chip id.
     */
    public long getSpvChipId() {
        // The chip id comes back from the protocol layer as a long.
        return spvProtocol.readChipId();
    }

    /**
     * SPV: reset EQ.
     */
     public void resetSpvEq() {
        spvProtocol.resetSpvEq();
    }

    /**
     * SPV: restore factory settings.
     */
     public void spvFactoryReset() {
        spvProtocol.spvFactoryReset();
    }

    /**
     * SPV: switch LED.
     */
     public void spvLedSwitch(int value) {
        spvProtocol.spvLedSwitch(value);
    }

    /**
     * SPV: query LED status.
     */
     public boolean isSpvLedEnabled() {
        return spvProtocol.isSpvLedEnabled();
    }

    /**
     * SPV: set ADC volume.
     */
     public void setSpvAdcVol(double value) {
        spvProtocol.setSpvAdcVol(value);
    }

    /**
     * SPV: set ADC gain.
     */
     public void setSpvAdcGain(double value) {
        spvProtocol.setSpvAdcGain(value);
    }

    /**
     * SPV: set ADC gain offset.
     */
     public void setSpvAdcGainOffset(double value) {
        spvProtocol.setSpvAdcGainOffset(value);
    }

    /**
     * SPV: set DAC volume.
     */
     public void setSpvDacVol(double value) {
        spvProtocol.setSpvDacVol(value);
    }

    /**
     * SPV: set DAC gain.
     */
     public void setSpvDacGain(double value) {
        spvProtocol.setSpvDacGain(value);
    }

    /**
     * SPV: set DAC gain offset.
     */
     public void setSpvDacGainOffset(double value) {
        spvProtocol.setSpvDacGainOffset(value);
    }

    /**
     * SPV: set EQ gain offset.
     */
     public synchronized void setSpvEqGainOffset(double value) {
        // Synchronized on this instance like setSpvPeq and applySpvPeqProfile, so an offset change
        // cannot land in the middle of a batch profile apply.
        spvProtocol.setSpvEqGainOffset(value);
    }

    /**
     * SPV: save DAC/ADC settings to flash.
     */
     public void saveSpvDacAdcToFlash() {
        spvProtocol.saveSpvDacAdcToFlash();
    }

    /**
     * SPV: set PEQ.
     */
     public synchronized void setSpvPeq(int band, int freq, double gainDb, double q, int filterType) {
        // Holds the same lock as applySpvPeqProfile, so a single-band change waits for any batch
        // in progress to finish.
        spvProtocol.setSpvPeq(band, freq, gainDb, q, filterType);
    }

    /**
     * SPV: apply PEQ profile in batch with single sync.
     */
    public void applySpvPeqProfile(int[] bands, int[] freqs, double[] gainDbs, double[] qs, int[] filterTypes, double eqGainOffset) {
        // Locking the whole block makes the offset, every band, the register update and the save
        // one unit with respect to the other synchronized PEQ methods. Unsynchronized setters such
        // as setSpvAdcEq are not excluded.
        synchronized (this) {
            // Null arrays are rejected before any length is read.
            if (bands == null || freqs == null || gainDbs == null || qs == null || filterTypes == null) {
                throw new IllegalArgumentException("Invalid PEQ profile");
            }
            int size = bands.length;
            // All five arrays must be non-empty and of equal length. For example, 10 bands with 9
            // freqs throws here before anything is sent to the device.
            if (size == 0 || freqs.length != size || gainDbs.length != size || qs.length != size || filterTypes.length != size) {
                throw new IllegalArgumentException("Invalid PEQ profile");
            }
            // The offset is applied before the bands. The register update and the save run once
            // after the loop, not once per band.
            spvProtocol.setSpvEqGainOffset(eqGainOffset);
            for (int i = 0; i < size; i++) {
                spvProtocol.setSpvPeq(bands[i], freqs[i], gainDbs[i], qs[i], filterTypes[i]);
            }
            // If any setSpvPeq call throws, both the register update and the save are skipped,
            // while earlier bands have already been passed to the protocol layer.
            spvProtocol.updateAllEqParamsToReg();
            spvProtocol.saveSpvPeq();
        }
    }

    /**
     * SPV: set ADC EQ.
     */
     public void setSpvAdcEq(int band, int freq, double gainDb, double q, int filterType) {
        // Not synchronized, unlike the PEQ setters, so it can run during a batch profile apply.
        spvProtocol.setSpvAdcEq(band, freq, gainDb, q, filterType);
    }

    /**
     * SPV: update all EQ parameters to register.
     */
    public synchronized void updateAllSpvEqParamsToReg() {
        spvProtocol.updateAllEqParamsToReg();
    }

    /**
     * SPV: update EQ parameters to specified register.
     */
    public synchronized boolean updateSpvEqParamsToReg(int bandMask, int channelMask) {
        // The masks pass through unchanged, and the protocol layer's success flag is returned
        // as-is.
        return spvProtocol.updateEqParamsToReg(bandMask, channelMask);
    }

    /**
     * SPV: switch playback filter mode.
     */
    public void switchSpvCs43131Filter(int filterType) {
        // The filter type passes through unchanged; the getter below reads it back from the
        // protocol layer.
        spvProtocol.switchCs43131Filter(filterType);
    }

    /**
     * SPV: query playback filter mode.
     */
    public int getSpvCs43131FilterType() {
        return spvProtocol.getCs43131FilterType();
    }

    /**
     * SPV: set PCBA short-press function.
     */
    public void setSpvPcbaShortPressFunction(int value) {
        spvProtocol.setPcbaShortPressFunction(value);
    }

    /**
     * SPV: set PCBA long-press function.
     */
    public void setSpvPcbaLongPressFunction(int value) {
        spvProtocol.setPcbaLongPressFunction(value);
    }

    /**
     * SPV: set device name.
     */
    public void setSpvDeviceName(String name) {
        spvProtocol.setSpvDeviceName(name);
    }

    /**
     * SPV: set channel balance.
     */
    public void setSpvChannelBalance(int channel, double value) {
        spvProtocol.setSpvChannelBalance(channel, value);
    }

    /**
     * SPV: set preset gain.
     */
    public void setSpvPresetDacGain(int preset) {
        // Preset selection and its getter both delegate to the protocol layer. No preset value is
        // cached in this class.
        spvProtocol.setSpvPresetDacGain(preset);
    }

    /**
     * SPV: get current preset gain.
     */
    public int getSpvPresetDacGain() {
        return spvProtocol.getSpvPresetDacGain();
    }

    /**
     * SPV: query current ADC gain.
     */
    public double getSpvAdcGain() {
        return spvProtocol.getSpvAdcGain();
    }

    /**
     * SPV: set noise-canceling.
     */
    public void setSpvNoiseCancelingEnabled(boolean enabled) {
        spvProtocol.setNoiseCancelingEnabled(enabled);
    }

    /**
     * SPV: set master/slave microphone gain.
     */
    public void setSpvMasterSlaveMicGain(int micType, double value) {
        spvProtocol.setMasterSlaveMicGain(micType, value);
    }

    /**
     * SPV: set CS43131 workmode.
     */
    public void setSpvCs43131WorkingMode(int modeValue) {
        spvProtocol.setCs43131WorkingMode(modeValue);
    }

    /**
     * SPV: read CS43131 workmode.
     */
    public int getSpvCs43131WorkingMode() {
        return spvProtocol.getCs43131WorkingMode();
    }
    
    /**
     * SPV: enter update mode.
     */
    public void enterSpvUpdateMode() {
        // Only sends through the protocol layer. It does not switch the connection validator;
        // openSpvUpgradeCommunication does that.
        spvProtocol.enterSpvUpdateMode();
    }

    /**
     * SPV: establish host connection.
     */
    public void establishHostConnection() {
        spvProtocol.establishHostConnection();
    }

    /**
     * The 3D, reverb, UAC format and ear monitor setters and getters forward to the protocol
     * layer. Nothing is cached here, so each getter's value comes from SpvProtocol.
     */
    public void set3dModeEnabled(boolean enabled) {
        spvProtocol.set3dModeEnabled(enabled);
    }

    public boolean is3dModeEnabled() {
        return spvProtocol.is3dModeEnabled();
    }

    public void set3dModePreset(int preset) {
        spvProtocol.set3dModePreset(preset);
    }

    public int get3dModePreset() {
        return spvProtocol.get3dModePreset();
    }

    public void set3dGain(int gain) {
        spvProtocol.set3dGain(gain);
    }

    public int get3dGain() {
        return spvProtocol.get3dGain();
    }

    public void setSoundSourcePosition(int[] position) {
        spvProtocol.setSoundSourcePosition(position);
    }

    public int[] getSoundSourcePosition() {
        return spvProtocol.getSoundSourcePosition();
    }

    public void setReverbConfig(boolean enabled, int reverbValue) {
        spvProtocol.setReverbConfig(enabled, reverbValue);
    }

    public boolean isReverbEnabled() {
        return spvProtocol.isReverbEnabled();
    }

    public int getReverbValue() {
        return spvProtocol.getReverbValue();
    }

    public void setUsbUacFormat(int modeValue) {
        spvProtocol.setUsbUacFormat(modeValue);
    }

    public int getUsbUacFormat() {
        return spvProtocol.getUsbUacFormat();
    }

    public void setEarMonitorEnabled(boolean enabled) {
        spvProtocol.setEarMonitorEnabled(enabled);
    }

    public boolean isEarMonitorEnabled() {
        return spvProtocol.isEarMonitorEnabled();
    }

    public String getSpvFirmwareVersion() {
        return spvProtocol.getSpvFirmwareVersion();
    }

    /**
     * SPV: save PEQ.
     */
     public synchronized void saveSpvPeq() {
        // Synchronized so that saving cannot run in the middle of applySpvPeqProfile, which also
        // saves at its end.
        spvProtocol.saveSpvPeq();
    }

    /**
     * SPV: get PEQ.
     */
     public synchronized HashMap<String, Object> getSpvPeq() {
        // Returns the protocol layer's map as-is, under the same lock as the PEQ setters, so the
        // read sees a batch either fully applied or not started.
        return spvProtocol.getSpvPeq();
    }
    
    // ==================== Firmware Upgrade Functions ====================

    /**
     * Start SPV upgrade flow.
     */
    public void startSpvUpgrade(String filePath) throws IOException {
        try {
            // The live connection is pushed into the upgrade manager before starting, because a
            // failed validation may have left it cleared.
            updateTransmitterConnection();
            spvUpgradeManager.startSpvUpgrade(filePath);
        } finally {
            // Runs whether the upgrade returns normally or throws IOException.
            restoreSpvRuntimeConnectionValidation();
        }
    }

    // ==================== Event Listener ====================
    
    /**
     * Set event listener.
     */
    public void setEventListener(SpvUpgradeManager.SpvEventListener listener) {
        // The listener is held by the upgrade manager, not by this class, and closeCommunication
        // here does not clear it.
        spvUpgradeManager.setEventListener(listener);
    }
}
