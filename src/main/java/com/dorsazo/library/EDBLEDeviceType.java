/*
 * Names the kinds of Bluetooth LE device the library can meet and ties each kind to a numeric
 * code, a list of characteristics to subscribe to, and the service UUIDs that identify it in a
 * scan. getIntValue and fromIntValue convert between kinds and codes. getNotifyCharacteristics
 * returns characteristic/service UUID pairs taken from the device classes. from() classifies a
 * scanned peripheral by walking its advertised service UUIDs, using the name as well for Core and
 * Duo. Anything it cannot place, and any code with no mapping, comes out as UNKNOWN.
 */
package com.dorsazo.library;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Pair;

import com.dorsazo.library.device.EDCore2Device;
import com.dorsazo.library.device.EDCoreDevice;
import com.dorsazo.library.device.EDDuo2Device;
import com.dorsazo.library.device.EDDuo3Device;
import com.dorsazo.library.device.EDDuoDevice;
import com.welie.blessed.BluetoothPeripheral;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

public enum EDBLEDeviceType {
    UNKNOWN,
    CORE,
    DUO,
    CORE2,
    @Deprecated
    CORE2_DFU,
    @Deprecated
    DUO_1_5,
    @Deprecated
    DUO_1_5_DFU,
    DUO2,
    DUO_3,
    DUO_3_DFU;

    private static final String TAG = "EDBLEDeviceType";

    /**
     * Codes run from 4 to 11 for known kinds and -1 for UNKNOWN. fromIntValue reverses them, so
     * fromIntValue(k.getIntValue()) gives k back for every kind except DUO2.
     */
    public int getIntValue() {
        switch (this) {
            case CORE:
                return 4;
            case DUO:
                return 5;
            case CORE2:
                return 6;
            case CORE2_DFU:
                return 7;
            case DUO_1_5:
                return 8;
            case DUO_1_5_DFU:
                return 9;
            case DUO2:
                // DUO2 borrows the DUO_1_5 code of 8, so the two kinds share a code and
                // fromIntValue(8) turns a DUO2 back into DUO_1_5.
                return DUO_1_5.getIntValue();
            case UNKNOWN:
            // UNKNOWN and default share -1. Because every constant has its own case, default only
            // matters if a constant is added without one.
            default:
                return -1;
            case DUO_3:
                return 10;
            case DUO_3_DFU:
                return 11;
        }
    }

    /**
     * Each Pair is (characteristic UUID, service UUID) in that order. A new list is built on each
     * call, so the caller may change it.
     */
    public List<Pair<UUID, UUID>> getNotifyCharacteristics() {
        ArrayList<Pair<UUID, UUID>> list = new ArrayList<>();
        // UNKNOWN has no case and yields an empty list. DUO_1_5 and DUO2 fall through to the same
        // two pairs, and each DFU kind gets only its bootloader characteristic.
        switch (this) {
            case CORE:
                list.add(new Pair(EDCoreDevice.CORE_DATA_CHAR_UUID, EDCoreDevice.CORE_DATA_SVC_UUID));
                break;
            case DUO:
                list.add(new Pair(EDDuoDevice.DUO_DATA_CHAR_UUID, EDDuoDevice.DUO_DATA_SVC_UUID));
                break;
            case CORE2:
                list.add(new Pair(EDCore2Device.BATTERY_LEVEL_CHARACTERISTIC_UUID, EDCore2Device.BTS_SERVICE_UUID));
                list.add(new Pair(EDCore2Device.CORE2_ADPCM_CHAR_UUID, EDCore2Device.CORE2_DATA_SVC_UUID));
                list.add(new Pair(EDCore2Device.CORE2_VOLUME_CHAR_UUID, EDCore2Device.CORE2_DATA_SVC_UUID));
                list.add(new Pair(EDCore2Device.CORE2_RECORDING_STATE_CHAR_UUID, EDCore2Device.CORE2_DATA_SVC_UUID));
                break;
            case DUO_1_5:
            case DUO2:
                list.add(new Pair(EDDuo2Device.DUO2_DATA_CHAR_UUID, EDDuo2Device.DUO2_DATA_SVC_UUID));
                list.add(new Pair(EDDuo2Device.DUO2_VOLUME_CHAR_UUID, EDDuo2Device.DUO2_DATA_SVC_UUID));
                break;
            case CORE2_DFU:
                list.add(new Pair(EDCore2Device.CORE2_BOOTLOADER_CHAR_UUID, EDCore2Device.CORE2_BOOTLOADER_SVC_UUID));
                break;
            case DUO_1_5_DFU:
                list.add(new Pair(EDDuo2Device.DUO2_BOOTLOADER_CHAR_UUID, EDDuo2Device.DUO2_BOOTLOADER_SVC_UUID));
                break;
            // DUO_3 subscribes to eight characteristics spread over three services, including one
            // on the DFU service.
            case DUO_3:
                list.add(new Pair<>(EDDuo3Device.BATTERY_LEVEL_CHARACTERISTIC_UUID, EDDuo3Device.BTS_SERVICE_UUID));
                list.add(new Pair<>(EDDuo3Device.DUO3_DATA_DEBUG_CHARACTERISTIC_UUID, EDDuo3Device.DUO3_DATA_SERVICE_UUID));
                list.add(new Pair<>(EDDuo3Device.DUO3_DATA_STREAM_CHARACTERISTIC_UUID, EDDuo3Device.DUO3_DATA_SERVICE_UUID));
                list.add(new Pair<>(EDDuo3Device.DUO3_DATA_AUDIO_PLAYBACK_CHARACTERISTIC_UUID, EDDuo3Device.DUO3_DATA_SERVICE_UUID));
                list.add(new Pair<>(EDDuo3Device.DUO3_DATA_VOLUME_CHARACTERISTIC_UUID, EDDuo3Device.DUO3_DATA_SERVICE_UUID));
                list.add(new Pair<>(EDDuo3Device.DUO3_DATA_RECORDING_STATE_CHARACTERISTIC_UUID, EDDuo3Device.DUO3_DATA_SERVICE_UUID));
                list.add(new Pair<>(EDDuo3Device.DUO3_DFU_CHARGER_CONNECTED_CHARACTERISTIC_UUID, EDDuo3Device.DUO3_DFU_SERVICE_UUID));
                list.add(new Pair<>(EDDuo3Device.DUO3_DATA_ASSET_TRANSFER_CHARACTERISTIC_UUID, EDDuo3Device.DUO3_DATA_SERVICE_UUID));
                break;
            case DUO_3_DFU:
                list.add(new Pair<>(EDDuo3Device.DUO3_BOOTLOADER_CHAR_UUID, EDDuo3Device.DUO3_BOOTLOADER_SVC_UUID));
                break;
        }
        return list;
    }

    /**
     * Any code outside 4 to 11, including -1, gives UNKNOWN, and no code gives DUO2.
     */
    public static EDBLEDeviceType fromIntValue(int i) {
        switch (i) {
            case 4:
                return CORE;
            case 5:
                return DUO;
            case 6:
                return CORE2;
            case 7:
                return CORE2_DFU;
            case 8:
                return DUO_1_5;
            case 9:
                return DUO_1_5_DFU;
            case 10:
                return DUO_3;
            case 11:
                return DUO_3_DFU;
            default:
                return UNKNOWN;
        }
    }

    /**
     * Checks the scan record's advertised service UUIDs in the order they appear and returns on
     * the first match, so when two known services are advertised, the earlier one decides.
     */
    static EDBLEDeviceType from(Context context, BluetoothPeripheral bluetoothPeripheral, ScanResult scanResult) {
        List<ParcelUuid> serviceUuids = scanResult.getScanRecord().getServiceUuids();
        // Without any advertised service UUIDs the device cannot be classified.
        if (serviceUuids == null) {
            return UNKNOWN;
        }
        for (ParcelUuid next : serviceUuids) {
            // UUIDs are compared as strings with equalsIgnoreCase, so letter case in the UUID text
            // does not matter.
            String serviceUUID = next.getUuid().toString();
            Timber.tag(TAG).d("Detected service %s", serviceUUID);
            if (serviceUUID.equalsIgnoreCase(EDCore2Device.CORE2_DATA_SVC_UUID.toString())) {
                return CORE2;
            }
            if (serviceUUID.equalsIgnoreCase(EDCore2Device.CORE2_BOOTLOADER_SVC_UUID.toString())) {
                Timber.tag(TAG).d("Detected service of a Core2 DFU");
                return CORE2_DFU;
            }
            // Core and Duo share this branch and are told apart by a peripheral name containing
            // "eko core" or "eko duo" in any case. If the name contains neither, the loop moves on
            // to the next advertised UUID.
            if (serviceUUID.equalsIgnoreCase(EDCoreDevice.CORE_DATA_SVC_UUID.toString()) || serviceUUID.equalsIgnoreCase(EDDuoDevice.DUO_DATA_SVC_UUID.toString())) {
                String name = BluetoothPeripheralSafeKt.getName(bluetoothPeripheral, context);
                // A missing name ends the search at once with UNKNOWN, even if a later UUID would
                // have matched.
                if (name == null) {
                    return UNKNOWN;
                }
                if (name.toLowerCase().contains("eko core")) {
                    return CORE;
                }
                if (name.toLowerCase().contains("eko duo")) {
                    return DUO;
                }
            } else if (serviceUUID.equalsIgnoreCase(EDDuo2Device.DUO2_ADV_ID.toString())) {
                // from() never returns DUO2; a device advertising this id is reported as DUO_1_5.
                return DUO_1_5;
            } else {
                if (serviceUUID.equalsIgnoreCase(EDDuo2Device.DUO2_DFU_SVC_ID.toString())) {
                    Timber.tag(TAG).d("Detected service of a Duo2 DFU");
                    return DUO_1_5_DFU;
                } else if (serviceUUID.equalsIgnoreCase(EDDuo3Device.DUO3_ADV_ID.toString().toLowerCase())) {
                    return DUO_3;
                } else {
                    if (serviceUUID.equalsIgnoreCase(EDDuo3Device.DUO3_DFU_SVC_ID.toString())) {
                        return DUO_3_DFU;
                    }
                }
            }
        }
        // Reached when no UUID matched, or when a Core/Duo service was seen but the name matched
        // neither kind.
        return UNKNOWN;
    }
}
