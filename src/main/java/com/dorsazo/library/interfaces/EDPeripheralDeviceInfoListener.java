package com.dorsazo.library.interfaces;

import com.dorsazo.library.EDLibCore;
import com.dorsazo.library.models.DeviceInfo;

/**
 * Each device property arrives through its own callback, and this interface fixes no order between
 * them. onDeviceInfoRetrieved is itself deprecated. Firmware version, hardware revision and MCU
 * serial arrive as strings, so compare them as strings. The device type is reported after the
 * instance is created.
 */
@Deprecated
public interface EDPeripheralDeviceInfoListener {

    /**
     * Callback interface providing the BLE firmware ota update state.
     *
     * @param state the firmware update state.
     */
    void onFirmwareUpdateSupported(boolean state);

    /**
     * Callback interface providing the BLE firmware version.
     *
     * @param firmwareVersion Firmware version
     */
    void onFirmwareVersionRetrieved(String firmwareVersion);

    /**
     * Callback interface providing the BLE Hardware revision.
     *
     * @param hardwareRev Hardware revision
     */
    void onHardwareRevisionRetrieved(String hardwareRev);

    /**
     * Callback interface providing the BLE extended MTU support detection.
     *
     * @param isExtendedMTUSupported Extended MTU support
     */
    void onExtendedMTUSupportDetected(boolean isExtendedMTUSupported);

    /**
     * Callback interface providing the current charging status.
     *
     * @param chargingStatus the current charging status.
     */
    void onChargingStatusRetrieved(EDLibCore.EDChargingStatus chargingStatus);

    /**
     * Callback interface providing the MCU serial number.
     *
     * @param mcuSerialNumber the MCU serial number.
     */
    void onMcuSerialRetrieved(String mcuSerialNumber);

    /**
     * Callback interface providing information about a device's DeviceInfo characteristic. This should be called when the characteristic's
     * data bytes are read.
     *
     * @param deviceInfo the DeviceInfo object that is associated with the EDPeripheral that has been read.
     */
    @Deprecated
    void onDeviceInfoRetrieved(DeviceInfo deviceInfo);

    /**
     * Callback interface providing the device type that is associated with the EDBLEDevice. This should be called after the instance has
     * been created.
     *
     * @param peripheralType the EDPeripheral type that has been parsed during instance creation.
     */
    void onDeviceTypeRetrieved(EDLibCore.PeripheralType peripheralType);
}
