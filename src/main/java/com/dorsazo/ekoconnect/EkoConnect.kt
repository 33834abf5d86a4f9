/*
 * Wraps the SDK's injected services behind one facade that exposes their state as LiveData and
 * StateFlow and forwards calls to them. Device calls go to the device repository, recording calls
 * to the recording service and live-stream calls to the live-stream service; auth-gated calls
 * first ask the auth repository for access. Suspending work runs on coroutines started through
 * ecTasker, so most calls return before that work finishes. A watchdog started at construction
 * observes the connected device and aborts an active recording when the device is cleared or
 * reports a disconnect state. Callers obtain the single process-wide instance through getInstance
 * and pass credentials to initEkoConnect, which authenticates through the auth repository.
 */
package com.dorsazo.ekoconnect

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.asLiveData
import com.dorsazo.ekoconnect.audio.LocalAudioStreamingManager
import com.dorsazo.ekoconnect.auth.AuthRepository
import com.dorsazo.ekoconnect.auth.ECAuthCredentials
import com.dorsazo.ekoconnect.auth.ECAuthorizationError
import com.dorsazo.ekoconnect.data.entities.AuthorizableActions
import com.dorsazo.ekoconnect.data.entities.filtermode.ECMainsFilter
import com.dorsazo.ekoconnect.data.entities.recording.ECRecordingKind
import com.dorsazo.ekoconnect.data.entities.recording.ECRecordingStance
import com.dorsazo.ekoconnect.device.DeviceRepository
import com.dorsazo.ekoconnect.device.ECDevice
import com.dorsazo.ekoconnect.device.dto.ECConnectionState
import com.dorsazo.ekoconnect.device.flow.connectionState
import com.dorsazo.ekoconnect.di.DaggerEkoConnectComponent
import com.dorsazo.ekoconnect.di.EkoModule
import com.dorsazo.ekoconnect.di.NetworkModule
import com.dorsazo.ekoconnect.di.StorageModule
import com.dorsazo.ekoconnect.eventlisteners.external.ECLiveStreamListener
import com.dorsazo.ekoconnect.network.response.AuthorizationStatus
import com.dorsazo.ekoconnect.network.response.ECRecordingPosition
import com.dorsazo.ekoconnect.network.response.LiveStreamURL
import com.dorsazo.ekoconnect.network.socket.LiveStreamService
import com.dorsazo.ekoconnect.recording.ECRecording
import com.dorsazo.ekoconnect.recording.ECRecordingResult
import com.dorsazo.ekoconnect.recording.RecordingService
import com.dorsazo.ekoconnect.recording.dto.CreateRecordingRequest
import com.dorsazo.ekoconnect.tasker.ECTasker
import com.dorsazo.ekoconnect.utils.ECLogger
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * The constructor is internal and filled in by Dagger, so code outside the module gets an instance
 * only through getInstance.
 */
class EkoConnect @Inject internal constructor(
    private val context: Context,
    private val logger: ECLogger,
    private val recordingService: RecordingService,
    private val liveStreamService: LiveStreamService,
    private val authRepository: AuthRepository,
    private val deviceRepository: DeviceRepository,
    private val ecTasker: ECTasker
) : IEkoConnect {

    /**
     * Converted with the default asLiveData context, so the days count is collected only while the
     * LiveData has active observers.
     */
    override val daysLeft: LiveData<Int> = authRepository.operationTimerDays.asLiveData()
    override val scannedDevicesLiveData = deviceRepository.scannedDevicesLiveData
    override val connectedDeviceLiveData = deviceRepository.connectedDeviceLiveData

    /**
     * These flows are the recording service's own objects, so collectors here see the same
     * emissions as the service.
     */
    override val ecRecordingFlow = recordingService.ecRecordingStateFlow
    override val isRecording_2: StateFlow<Boolean> = recordingService.isRecording
    override val ecRecordingProgress = recordingService.recordingProgress

    override val isSendAnalysisToDeviceEnabled = recordingService.isSendAnalysisEnabled

    override val liveStreamURLFlow = liveStreamService.liveStreamURLFlow
    override val isLiveStreaming_2: StateFlow<Boolean> = liveStreamService.liveStreamActive

    /**
     * Shared by every read of recordingPositions; the getter at the property further down only
     * triggers a fetch, and the results arrive through this LiveData.
     */
    private val recordingPositionsLiveData = recordingService.recordingPositions
        .asLiveData(ecTasker.coroutineScope.coroutineContext)

    /**
     * Created once per EkoConnect object; getInstance caches that object, so calls through it
     * share this engine.
     */
    private val audioEngine: LocalAudioStreamingManager = LocalAudioStreamingManager()


    init {
        // Aborts an active recording when the connected device goes away or disconnects
        ecTasker.launch("recording-disconnect-watchdog") {
            // collectLatest cancels the connection-state collection for the previous device
            // whenever a new value arrives, so only the current device's states are watched.
            deviceRepository.connectedDeviceLiveData.asFlow().collectLatest { device ->
                if (device == null) {
                    // A null value means no device is connected, so any running recording is
                    // aborted and nothing more is collected for this value.
                    abortRecordingIfActive("connectedDeviceLiveData cleared")
                    return@collectLatest
                }

                // This collect suspends until its flow completes or a new device value cancels it.
                device.connectionState().collect { state ->
                    when (state) {
                        // Only these three states abort; every other state leaves the recording
                        // running.
                        ECConnectionState.NOT_CONNECTED,
                        ECConnectionState.USER_INITIATED_DISCONNECT,
                        ECConnectionState.BACKGROUND_DISCONNECT -> abortRecordingIfActive("connection state $state")
                        else -> {}
                    }
                }
            }
        }
    }

    companion object {

        const val TAG = "EkoConnect"

        const val LIVE_STREAM_URL =
            "com.dorsazo.live_Stream_url"

        // Auth keys
        const val KEY_BASE_URL = "com.dorsazo.base_url"
        const val KEY_API_ID = "com.dorsazo.api_id"
        const val KEY_API_SECRET = "com.dorsazo.api_secret"
        const val KEY_INSTALLATION_ID = "com.dorsazo.installation_id"

        const val AUTO_CONNECT_TIMEOUT: Long = 10L

        /**
         * Written only inside the synchronized getInstance, so two threads cannot both build a
         * component.
         */
        private var instance: IEkoConnect? = null

        @Synchronized
        fun getInstance(context: Context): IEkoConnect {
            // The component is built only on the first call; later calls return the cached
            // instance and ignore the context argument.
            instance = instance ?: DaggerEkoConnectComponent.builder()
                .applicationContext(context)
                .ekoModule(EkoModule())
                .storageModule(StorageModule())
                .networkModule(NetworkModule())
                .build().ekoConnectSDK()
            // Non-null here because the line above has just assigned it.
            return instance!!
        }
    }

    override fun initEkoConnect(
        baseURL: String,
        apiID: String,
        secret: String,
        installationID: String,
        onCompletion: ((AuthorizationStatus) -> Unit)?
    ) {
        // Authentication runs on a launched coroutine, so this method returns at once and the
        // status is delivered only through onCompletion.
        ecTasker.launch("initEkoConnect") {
            val credentials = ECAuthCredentials(
                baseURL,
                apiID,
                secret,
                installationID
            )
            val status = authRepository.authenticate(credentials)
            logger.debug(TAG, "auth errors: ${status.errors}")
            onCompletion?.invoke(status)
        }
    }

    override val OSandVersion: String get() = authRepository.getOSandVersion()

    override fun getConnectedDevice(): ECDevice? {
        return deviceRepository.connectedDevice()
    }

    /**
     * [ECMainsFilter] setting is used to configure audio streamed from an [ECDevice]
     * accepted values are 50 or 60 Hz
     */
    override val mainsFilter: ECMainsFilter? get() = getConnectedDevice()?.mainsFilter

    /**
     * [ECMainsFilter] setting is used to configure audio streamed from an [ECDevice]
     * accepted values are 50 or 60 (Int) Hz
     */
    override fun setMainsFilter(mains: Int) {
        // Any other number is ignored: setMainsFilter(55) changes nothing and throws nothing.
        when (mains) {
            50 ->  setMainsFilter(ECMainsFilter.FiftyHz)
            60 -> setMainsFilter(ECMainsFilter.SixtyHz)
        }
    }

    /**
     * [ECMainsFilter] setting is used to configure audio streamed from an [ECDevice]
     * accepted values are 50 or 60 Hz
     */
    override fun setMainsFilter(mains: ECMainsFilter) {
        // With no connected device the assignment is skipped and the setting is not kept anywhere.
        getConnectedDevice()?.mainsFilter = mains
    }

    /**
     * Falls back to an empty string when no device is connected; the serial below does the same.
     */
    override val deviceFW: String get() = getConnectedDevice()?.firmwareVersion ?: ""

    override val deviceMcuSerial: String get() = getConnectedDevice()?.mcuSerial ?: ""

    override val SDKVersion: String get() = authRepository.getSDKVersion()

    /**
     * Empty when no credentials have been stored yet.
     */
    override val installationID: String get() = authRepository.currentCredentials.value?.installationId ?: ""

    /**
     * toString is applied after the null-safe chain, so a missing link anywhere yields the text
     * "null" rather than an empty string.
     */
    override val UUID: String get() = authRepository.authorizationStatus.value?.integratee?.data?.attributes?.id.toString()

    /**
     * Returns Unit whether or not a device was connected.
     */
    override fun disconnectedIfNeeded() = getConnectedDevice()?.disconnect() ?: Unit


    /**
     * True only when the day count is exactly 0; a count that has not been loaded yet is null and
     * gives false.
     */
    override val isExpired get() = expiryTime == 0

    override val expiryTime get() = authRepository.operationTimerDays.value


    /**
     * Returns the same LiveData on every call; scan results arrive through it as the repository
     * reports them.
     */
    override fun startDeviceDiscovery(): LiveData<ECDevice?> {
        deviceRepository.startDeviceDiscovery()
        return scannedDevicesLiveData
    }

    override fun stopDeviceDiscovery() { deviceRepository.stopDeviceDiscovery() }

    override fun startAutoConnectLastDevice() =
        deviceRepository.connectToLastConnectedDevice(context)

    override fun stopAutoConnectLastDevice() = deviceRepository.stopAutoConnectLastDevice(context)


    /**
     * Each read launches a fresh fetch and immediately returns the shared LiveData; with no
     * connected device no fetch is made and observers keep the previous list.
     */
    override val recordingPositions: LiveData<List<ECRecordingPosition>> get() {
        ecTasker.launch {
            val connectedDevice = getConnectedDevice()
            if (connectedDevice != null) {
                recordingService.getRecordingPositions(connectedDevice)
            }
        }
        return recordingPositionsLiveData
    }

    /**
     * The getter reads the service's current duration, and startRecordingInternal uses it for each
     * new recording.
     */
    override var recordingDuration: Int
        get() = recordingService.recordingDuration.value
        set(duration) = recordingService.setDuration(duration)

    override val isRecording get() = recordingService.isRecording.value

    /**
     * Starts an [ECRecording] at the given position on the given device.
     *
     * The recording can be monitored by observing the data from [getEcRecordingFlow].  If a recording
     * is already in progress, no new recording is started and [ECAuthorizationError] is thrown
     */
    @Throws(ECAuthorizationError::class)
    override fun startRecording(position: ECRecordingPosition, device: ECDevice) {
        startRecordingInternal(position, device)
    }

    /**
     * Records for the duration returned by [getRecordingDuration]
     */
    @Throws(ECAuthorizationError::class)
    private fun startRecordingInternal(position: ECRecordingPosition, device: ECDevice) {
        // The access check comes first, so a caller without recording access gets an exception
        // before any start request reaches the service.
        if (!authRepository.userHasRecordingAccess()) {
            logger.error(
                TAG,
                "User does not have permission to start a recording. Review Eko Connect credentials and make sure Connect is activated."
            )
            throw ECAuthorizationError(
                authorizedAction = AuthorizableActions.CREATE_RECORDING
            )
        }

        // recording started successfully
        if (recordingService.startRecording(CreateRecordingRequest(position, device, recordingDuration))) {
            logger.debug(TAG, "---- Recording Started ---- ")
        } else { // Recording failed to start
            // A false result from the service is reported as a recording already in progress and
            // throws the same error type as missing access, so callers cannot tell the two cases
            // apart by type.
            logger.error(TAG, "Recording already in progress, will not start new recording.")
            throw ECAuthorizationError(authorizedAction = AuthorizableActions.CREATE_RECORDING)
        }
    }

    override fun abortRecording() {
        recordingService.abortRecording()
    }

    override fun stopRecording() = recordingService.stopRecording()

    @Throws(ECAuthorizationError::class)
    override fun getRecording(uuid: String, onComplete: (ECRecording?) -> Unit) {
        ecTasker.launch {
            // Delegates to the suspending overload on a launched coroutine; onComplete receives
            // null when no device is connected.
            onComplete(getRecording(uuid))
        }
    }

    @Throws(ECAuthorizationError::class)
    override suspend fun getRecording(uuid: String): ECRecording? {
        // Without a connected device no lookup is made and null is returned.
        val connectedDevice = getConnectedDevice()
        return if (connectedDevice != null) {
            recordingService.getRecording(uuid, connectedDevice)
        } else {
            null
        }
    }

    /**
     * A one-time read of the current state flow value, not an observable.
     */
    override val isLiveStreaming: Boolean get() = isLiveStreaming_2.value

    override fun setFilteredStreaming(filtered: Boolean) = liveStreamService.useFilteredAudio(filtered)

    override fun setRecordingPosition(position: ECRecordingPosition) =
        liveStreamService.setRecordingPosition(position)

    override fun setRecordingKind(kind: ECRecordingKind) = liveStreamService.setRecordingKind(kind)

    override fun setRecordingPosture(stance: ECRecordingStance) = liveStreamService.setRecordingStance(stance)

    override fun liveStreamService(): LiveStreamService {
        return liveStreamService
    }

    /**
     * Null means either no live-stream access or no stream URL yet; the caller cannot tell which.
     */
    override fun liveStreamURL(): LiveStreamURL? {
        return if (authRepository.userHasLiveStreamAccess()) {
            liveStreamService.liveStreamURLFlow.value
        } else {
            null
        }
    }

    /**
     * Gated the same way as liveStreamURL, then reads one field of the current URL, or null if
     * none.
     */
    override val activeLiveStreamID: String? get() {
        return if (authRepository.userHasLiveStreamAccess()) {
            liveStreamService.liveStreamURLFlow.value?.uuid
        } else {
            null
        }
    }

    override val activeLiveStreamViewingURL: String? get() {
        return if (authRepository.userHasLiveStreamAccess()) {
            liveStreamService.liveStreamURLFlow.value?.viewingURL
        } else {
            null
        }
    }

    override val activeLiveStreamSubscriptionSocket: String? get() {
        return if (authRepository.userHasLiveStreamAccess()) {
            liveStreamService.liveStreamURLFlow.value?.subscriptionSocket
        } else {
            null
        }
    }

    @Throws(ECAuthorizationError::class)
    override fun startLiveStream(listener: ECLiveStreamListener): StateFlow<LiveStreamURL?> {
        // Throws synchronously on missing access; otherwise the stream starts on a coroutine and
        // the returned flow emits the URL once the service sets it.
        if (!authRepository.userHasLiveStreamAccess()) {
            throw ECAuthorizationError(
                authorizedAction = AuthorizableActions.CREATE_LIVESTREAM
            )
        }
        ecTasker.launch("ECLiveStream_start") {
            liveStreamService.startLiveStream(listener)
        }
        return liveStreamService.liveStreamURLFlow
    }

    override fun deleteLiveStream() {
        // Stopping is launched asynchronously and does not check live-stream access.
        ecTasker.launch {
            liveStreamService.stopLiveStream()
        }
    }

    override fun audioEngine(): LocalAudioStreamingManager {
        return audioEngine
    }

    override fun setSendAnalysisToDevice(sendAnalysisToDevice: Boolean) {
        // tryEmit does not suspend, so this setter can be called outside a coroutine; its Boolean
        // result is not checked.
        recordingService.isSendAnalysisEnabled.tryEmit(sendAnalysisToDevice)
    }

    private fun abortRecordingIfActive(reason: String) {
        // Aborts only while recording, so disconnect states seen when idle do not reach the
        // service.
        if (recordingService.isRecording.value) {
            logger.debug(TAG, "Recording-disconnect watchdog: aborting ($reason)")
            recordingService.abortRecording()
        }
    }
}
