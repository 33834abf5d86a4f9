/*
 * Adapts an optional EDDevice into the older EDBLEDevice shape, replacing a null type with
 * UNKNOWN's int value and a null rssi with 0. Device state is read once at construction into
 * mutable fields, with -1 (volume, battery), false or Unknown used when no EDDevice is given. Two
 * derived getters parse the name and type on each access.
 */
package com.dorsazo.library

import com.dorsazo.library.device.EDDevice
import com.dorsazo.library.device.enums.EDFilterMode
import java.io.Serializable

@Deprecated("Please migrate to consuming EDDevice.")
class EDPeripheral(
  name: String?,
  address: String?,
  type: EDBLEDeviceType?,
  rssi: Int?,
  edDevice: EDDevice? = null
) : EDBLEDevice(
  name,
  address,
  (type ?: EDBLEDeviceType.UNKNOWN).intValue,
  rssi ?: 0,
  edDevice
), Serializable {

  constructor(device: EDBLEDevice) : this(device.name, device.address, device.type, device.rssi, device.device)

  constructor(
    name: String,
    address: String,
    type: EDBLEDeviceType,
    rssi: Int
  ) : this(name, address, type, rssi, null)

  var volumeLevel = edDevice?.volumeLevel ?: -1
  var batteryLevel = edDevice?.batteryLevel ?: -1f
  /**
   * Stored as an enum ordinal. CORE2 and DUO_3 map through the core2 table, the DUO family through
   * the duo table, and any other type or a missing device gives 0. The !! cannot fail, because a
   * matched non-null type implies edDevice is non-null.
   */
  var filterMode = when (edDevice?.type) {
    EDBLEDeviceType.CORE2,
    EDBLEDeviceType.DUO_3,
    -> EDFilterMode.core2FilterModeFromFilterMode(edDevice!!.filterMode).ordinal
    EDBLEDeviceType.DUO,
    EDBLEDeviceType.DUO2,
    EDBLEDeviceType.DUO_1_5,
    -> EDFilterMode.duoFilterModeFromFilterMode(edDevice!!.filterMode).ordinal
    else -> 0
  }
  var activeNoiseCancellationEnabled = edDevice?.isActiveNoiseCancellationOn ?: false
  var firmwareVersion = edDevice?.firmwareVersion
  var serialNumber = edDevice?.mcuSerialNumber
  var hardwareRevision = edDevice?.hardwareRevision

  /**
   * Nullable, so it can carry whatever the device reports. Without a device it is false rather
   * than null.
   */
  var supportsExtendedMTU: Boolean? = if (edDevice != null) edDevice.extendedMtuSupported else false // nullable
  var chargingStatus = edDevice?.chargingStatus ?: EDLibCore.EDChargingStatus.Unknown

  /**
   * Keeps at most the first two words split on single spaces. For example, "A B C" gives "A B",
   * "A" gives "A", and a null or blank name gives "".
   */
  val peripheralType: String
    get() = when {
      name.isNullOrBlank() -> ""
      else -> name?.split(Regex(" "))?.toTypedArray().let {
        (if (it?.size ?: 0 > 1) (it?.get(0) + " " + it?.get(1)) else it?.get(0)) ?: ""
      }
    }

  /**
   * The blank-name check runs first, so a DFU type with a blank name still returns false. A null
   * name skips it and falls through to the type checks. The name matches on "required" or "DFU"
   * are case-sensitive substring tests.
   */
  val isDFU: Boolean
    get() = when {
      name?.isBlank() == true -> false
      type == EDBLEDeviceType.CORE2_DFU -> true
      type == EDBLEDeviceType.DUO_1_5_DFU -> true
      type == EDBLEDeviceType.DUO_3_DFU -> true
      name?.contains("required") == true -> true
      name?.contains("DFU") == true -> true
      else -> false
    }

  override fun toString(): String {
    return "Name: ${this.name}, Address: ${this.address}, Type: ${this.type}, FW Version: ${this.firmwareVersion}, Serial: ${this.serialNumber}, HW Rev: ${this.hardwareRevision}, charging: ${this.chargingStatus}"
  }
}
