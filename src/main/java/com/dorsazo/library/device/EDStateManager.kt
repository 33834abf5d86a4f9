package com.dorsazo.library.device

import androidx.lifecycle.MutableLiveData
import com.dorsazo.library.EDLibCore
import com.dorsazo.library.EDPeripheral
import javax.inject.Inject

/**
 * The connected device's state as LiveData: a device posts each value here as it reads it, and
 * the latest EDPeripheral snapshot is kept alongside.
 */
class EDStateManager @Inject constructor() {
    var ekoPeripheral: EDPeripheral? = null
    val mcuSerialLiveData = MutableLiveData<String>()
    val firmwareVersionLiveData = MutableLiveData<String>()
    val hardwareVersionLiveData = MutableLiveData<String>()
    val chargingStatusLiveData = MutableLiveData<EDLibCore.EDChargingStatus>()
    private val extendedMTUSupportedLiveData = MutableLiveData<Boolean>()
    private val ekoPeripheralLiveData = MutableLiveData<EDPeripheral?>()

    fun getExtendedMTUSupportedLiveData(): MutableLiveData<Boolean> = extendedMTUSupportedLiveData

    fun getEkoPeripheralLiveData(): MutableLiveData<EDPeripheral?> = ekoPeripheralLiveData
}
