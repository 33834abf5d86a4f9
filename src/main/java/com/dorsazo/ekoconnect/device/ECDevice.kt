/*
 * Wraps a library EDDevice for app use. Read-only state comes from suspending flow accessors run
 * under a short blocking timeout, with fallback defaults when they time out. Control calls and
 * toggles go straight to edDevice. connect() starts a tasker job that collects edDevice's
 * connection-state flow before the connection begins. That job finishes core500 setup and starts
 * signal-quality management when connected, and stops streaming on disconnect. Streaming routes
 * device data into deviceDataService, which also supplies skin contact, audio quality and listener
 * registration.
 */
package com.dorsazo.ekoconnect.device

import com.dorsazo.ekoconnect.data.entities.filtermode.ECMainsFilter
import com.dorsazo.ekoconnect.device.dto.ECConnectionState
import com.dorsazo.ekoconnect.device.dto.ECSignalQuality
import com.dorsazo.ekoconnect.device.dto.toECConnectionState
import com.dorsazo.ekoconnect.device.flow.batteryLevel
import com.dorsazo.ekoconnect.device.flow.connectionState
import com.dorsazo.ekoconnect.device.flow.filterMode
import com.dorsazo.ekoconnect.device.flow.firmwareVersion
import com.dorsazo.ekoconnect.device.flow.isECGDisplayEnabled
import com.dorsazo.ekoconnect.device.flow.localName
import com.dorsazo.ekoconnect.device.flow.mcuSerial
import com.dorsazo.ekoconnect.device.flow.name
import com.dorsazo.ekoconnect.device.flow.paired
import com.dorsazo.ekoconnect.device.flow.RSSI
import com.dorsazo.ekoconnect.device.flow.type
import com.dorsazo.ekoconnect.device.flow.uuid
import com.dorsazo.ekoconnect.device.flow.volumeLevel
import com.dorsazo.ekoconnect.device.service.DeviceDataService
import com.dorsazo.ekoconnect.eventlisteners.external.ECStreamListener
import com.dorsazo.ekoconnect.tasker.ECTasker
import com.dorsazo.ekoconnect.utils.AndroidECLogger
import com.dorsazo.ekoconnect.utils.ECLogger
import com.dorsazo.library.SignalQualities
import com.dorsazo.library.device.EDDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

data class ECDevice internal constructor(
    internal val edDevice: EDDevice,
    internal val ecTasker: ECTasker,
    internal val deviceDataService: DeviceDataService,
    internal val logger: ECLogger = AndroidECLogger
) {

    private var isConnected = false
    private var isOnSkin: Boolean? = null

    /**
     * Read from the uuid getter once, when the object is built. Later changes to uuid don't update
     * it, and it names the preconnect task.
     */
    var address: String? = uuid

    /**
     * Helper function to run a suspending operation with timeout and handle potential null result
     */
    private fun <T> runWithTimeout(
        timeout: Long = DEFAULT_COROUTINE_TIMEOUT_MILLIS,
        block: suspend CoroutineScope.() -> T
    ): T? =
        runBlocking {
            // Blocks the calling thread until block returns or DEFAULT_COROUTINE_TIMEOUT_MILLIS
            // (100 ms) passes. A timeout yields null, which the getters below turn into defaults.
            withTimeoutOrNull(DEFAULT_COROUTINE_TIMEOUT_MILLIS) {
                block()
            }
        }

    /**
     * Asks edDevice directly instead of reading the connectionState flow, so this check does not
     * block.
     */
    fun isConnected(): Boolean {
        return edDevice.isConnected()
    }

    val connectionState: ECConnectionState
        get() {
            // A timed-out read counts as NOT_CONNECTED, so connect() takes its else branch and
            // starts a new connection.
            return runWithTimeout { connectionState().value }
                ?: ECConnectionState.NOT_CONNECTED

        }

    val uuid: String?
        get() {
            return runWithTimeout { uuid().value }
        }

    val localName: String?
        get() = runWithTimeout { localName().value }

    val name: String?
        get() = runWithTimeout { name().value }

    val paired: Boolean
        get() {
            // false when the flow read times out.
            return runWithTimeout { paired().value } ?: false
        }

    val RSSI: Int
        get() {
            // 0 on timeout, so a slow read cannot be told apart from a real RSSI of 0.
            return runWithTimeout { RSSI().value } ?: 0
        }


    val type: ECDeviceType
        get() {
            // Without a flow value in time, the type is derived from edDevice's own device type,
            // so this getter never returns null.
            return runWithTimeout { type().value } ?: ECDeviceType.fromEDBLEDeviceType(edDevice.type)

        }

    var volumeLevel: Int
        get() {
            return runWithTimeout { volumeLevel().value } ?: 0
        }
        set(value) {
            // Writes while disconnected are dropped, not queued.
            if (isConnected()) {
                edDevice.setVolume(value)
            }
        }

    val mcuSerial: String?
        get() {
            return runWithTimeout { mcuSerial().value }

        }

    val firmwareVersion: String?
        get() {
            return runWithTimeout { firmwareVersion().value }

        }

    val batteryLevel: Int
        get() {
            return runWithTimeout { batteryLevel().value } ?: 0

        }

    val filterMode: ECDeviceFilterType get() = runWithTimeout { filterMode().value }!!

    /**
     * Each comparison calls the type getter, so one read can block twice, up to 100 ms each.
     */
    val hasANC: Boolean
        get() = type == ECDeviceType.core2 || type == ECDeviceType.core500

    /**
     * True only for duo, duo1_5 and core500, the same types given nonzero channels in
     * numberOfECGChannels().
     */
    fun ECGAvailable(): Boolean = (type == ECDeviceType.duo || type == ECDeviceType.duo1_5 || type==ECDeviceType.core500)

    val deviceGenerationString: String
        get() = type.generationString


    fun connect(): Job {
        logger.debug(message = "connection state check " + connectionState.name)
        // Every branch returns a Job. When already connecting or connected, an empty launched job
        // lets callers join without starting a second collector.
        return when (connectionState) {
            ECConnectionState.CONNECTING,
            ECConnectionState.CONNECTED -> ecTasker.launch {}

            ECConnectionState.USER_INITIATED_DISCONNECT,
            ECConnectionState.BACKGROUND_DISCONNECT -> {
                val job = preConnect()
                edDevice.connect()
                job
            }

            else -> {
                // The pre-connect job needs to be valid and running before even the connection is initiated in order to track state from beginning
                val job = preConnect()
                edDevice.connect()
                job
            }
        }

    }

    /**
     * The collector keeps running across state changes until the job is cancelled. The catch logs
     * and rethrows, so cancellation still propagates to the tasker.
     */
    private fun preConnect() = ecTasker.launch(taskName = "preconnect_${address}") {

        try {
            edDevice.connectionStateFlow.collect {
                logger.debug(message = "Connection State Changed " + it?.name)
                // Null states map to null and fall into the else branch, so they are ignored.
                when (it?.toECConnectionState()) {
                    ECConnectionState.CONNECTED -> {
                        // Setup is marked complete only for core500 devices that haven't completed
                        // it, so repeated CONNECTED events don't resend it.
                        if (type == ECDeviceType.core500 && !edDevice.isSetupComplete) {
                            edDevice.setSetupComplete()
                            logger.debug(message = "Set Setup Complete")
                        }
                        if (edDevice.isECGCapable()) {
                            edDevice.initSignalQualityManager()
                        }
                    }

                    ECConnectionState.USER_INITIATED_DISCONNECT,
                    ECConnectionState.BACKGROUND_DISCONNECT -> {
                        // Either kind of disconnect tears down streaming, so deviceDataService
                        // stops receiving data and its monitoring is reset.
                        stopStreaming()
                    }

                    else -> {}
                }
            }
        } catch (e: Throwable) {
            logger.debug(message = "pre-connect job cancelled $this")
            throw e
        }
    }

    fun disconnect() {
        if (isConnected()) {
            edDevice.disconnect()
        }
    }

    fun isAutomaticNoiseCancellationOn(): Boolean {
        return edDevice.isActiveNoiseCancellationOn
    }

    internal fun turnOnAutomaticNoiseCancellation() {
        edDevice.turnOnActiveNoiseCancellation()
    }

    internal fun turnOffAutomaticNoiseCancellation() {
        edDevice.turnOffActiveNoiseCancellation()
    }

    fun startStreaming() {
        logger.debug("ECDevice", "---- Start Streaming from Device ----")
        // Monitoring is reset before the callback is attached, so earlier readings don't mix with
        // the new stream. The callback is registered before streaming starts, so the first samples
        // reach deviceDataService.
        deviceDataService.resetMonitoring()
        edDevice.addStreamingDataCallback(deviceDataService)
        edDevice.startStreamingFromDevice()
    }

    fun stopStreaming() {
        // Runs the start steps in reverse: the device stops first, then the callback is unhooked,
        // then monitoring is cleared.
        edDevice.stopStreamingFromDevice()
        edDevice.removeStreamingDataCallback(deviceDataService)
        deviceDataService.resetMonitoring()
    }



    fun hasECGDisplay()= type == ECDeviceType.core500


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ECDevice

        // Only address and uuid decide equality. uuid is read through its blocking getter on each
        // comparison.
        if (address != other.address) return false
        if (uuid != other.uuid) return false

        return true
    }

    override fun hashCode(): Int {
        // A null address or uuid hashes to 0 through Kotlin's nullable hashCode, so it matches
        // equals on those two fields.
        var result = address.hashCode()
        result = 31 * result + uuid.hashCode()
        return result
    }

    var isECGDisplayOn: Boolean?
        get() {
            // null for every type but core500. The flow value is read directly, without the
            // timeout wrapper.
            return if (hasECGDisplay()) {
                isECGDisplayEnabled().value
            } else {
                null
            }
        }
        set(value) {
            // A write takes effect only with a non-null value, an ECG display and an ECG-capable
            // device. Otherwise it is silently ignored.
            if (value != null && hasECGDisplay() && edDevice.isECGCapable()) {
                val isOn = value
                if (isOn) {
                    edDevice.turnOnECGEnable()
                } else {
                    edDevice.turnOffECGEnable()
                }
            }
        }

    var isCapsenseEnabled: Boolean?
        get() {
            // null means the device has no touch control, which is different from touch being off.
            return if (edDevice.isTouchAvailable) {
                edDevice.isTouchOn
            } else {
                null
            }
        }
        set(newValue) {
            if (newValue != null && edDevice.isTouchAvailable) {
                val isOn = newValue
                if (isOn) {
                    edDevice.turnOnTouch()
                } else {
                    edDevice.turnOffTouch()
                }
            }
        }

    var mainsFilter: ECMainsFilter?
        get() {
            // null when edDevice reports no mains filter frequency. Setting null leaves the
            // current filter unchanged.
            return edDevice.getMainsFilterFrequency()?.let {
                ECMainsFilter.fromEDMainsFilter(it)
            }
        }
        set(newValue) {
            if (newValue != null) {
                edDevice.setMainsFilterFrequency(newValue.toEDMainsFilter())
            }
        }

    /**
     * Skin contact comes from deviceDataService, so it reflects data received while streaming.
     */
    fun isOnSkin() = deviceDataService.skinContact()

    val ecgSignalQuality: ECSignalQuality
        get() {
            // Binary: high only when the shared SignalQualities instance reports lead 2 good.
            // Nothing here ties that reading to this device.
            return if (SignalQualities.instance.ecgLead2Good) ECSignalQuality.high else ECSignalQuality.low
        }

    val pcgSignalQuality: ECSignalQuality
        get() {
            return deviceDataService.audioSQI()
        }

    /**
     * Channel counts: core500 gives 3, duo and duo1_5 give 1, and every other type gives 0.
     */
    fun numberOfECGChannels() = when (type) {
        ECDeviceType.core500 -> 3
        ECDeviceType.duo,
        ECDeviceType.duo1_5 -> 1

        else -> 0
    }

    fun add(dataListener: ECStreamListener) {
        // Listeners attach to deviceDataService, which receives the streaming callbacks, so they
        // only get data between startStreaming() and stopStreaming().
        deviceDataService.add(dataListener)
    }


    fun remove(dataListener: ECStreamListener) {
        deviceDataService.remove(dataListener)
    }

    companion object {
        /**
         * Upper bound on each blocking property read. For example, a getter that checks type twice
         * can wait up to 200 ms.
         */
        private const val DEFAULT_COROUTINE_TIMEOUT_MILLIS = 100L
    }
}
