package com.dorsazo.ekoconnect

import androidx.lifecycle.LiveData

import com.dorsazo.ekoconnect.audio.LocalAudioStreamingManager
import com.dorsazo.ekoconnect.auth.ECAuthorizationError
import com.dorsazo.ekoconnect.data.entities.filtermode.ECMainsFilter
import com.dorsazo.ekoconnect.data.entities.recording.ECRecordingKind
import com.dorsazo.ekoconnect.data.entities.recording.ECRecordingStance
import com.dorsazo.ekoconnect.device.ECDevice
import com.dorsazo.ekoconnect.eventlisteners.external.ECLiveStreamListener
import com.dorsazo.ekoconnect.network.response.AuthorizationStatus
import com.dorsazo.ekoconnect.network.response.ECRecordingPosition
import com.dorsazo.ekoconnect.network.response.LiveStreamURL
import com.dorsazo.ekoconnect.network.socket.LiveStreamService
import com.dorsazo.ekoconnect.recording.ECRecording
import com.dorsazo.ekoconnect.recording.ECRecordingResult

import kotlinx.coroutines.flow.StateFlow

/**
 * Public entry point of the SDK. Several states are exposed twice: as a plain snapshot value and
 * as an observable LiveData or StateFlow.
 */
interface IEkoConnect {

    /**
     * The unique identifier of the current installation, set by the
     * client in the install step
     */
    val installationID: String

    /**
     * The unique identifier of the Eko Cloud user
     */
    val UUID: String

    /**
     * The expiry time of the current access token
     */
    val expiryTime: Int

    /**
     * Returns the remaining days before the current token expires.
     */
    val daysLeft: LiveData<Int>

    /**
     * Returns true if the token is expired, otherwise false.
     */
    val isExpired: Boolean

    /**
     * The current OS and version
     */
    val OSandVersion: String

    /**
     * The SDK name and version number
     */
    val SDKVersion: String

    /**
     * The duration of the recording in seconds
     */
    var recordingDuration: Int

    /**
     * Observable form of the flag passed to setSendAnalysisToDevice; collectors get the current
     * value at once.
     */
    val isSendAnalysisToDeviceEnabled: StateFlow<Boolean>

    /**
     * Returns the firmware version running on the connected device, or an empty string if no device
     * is connected
     */
    val deviceFW: String

    /**
     * Returns the MCU serial number of the connected device, or an empty string
     * if no device is connected.
     */
    val deviceMcuSerial: String

    /**
     * Returns the mains filter of the connected device
     */
    val mainsFilter: ECMainsFilter

    /**
     * Returns the request livestream URL
     */
    fun liveStreamURL(): LiveStreamURL

    /**
     * Returns the request livestream service
     */
    fun liveStreamService(): LiveStreamService

    /**
     * The available recording positions
     */
    val recordingPositions: LiveData<List<ECRecordingPosition>>

    /**
     * Emits non-null devices, while startDeviceDiscovery returns LiveData<ECDevice?>, so observers
     * of that one must handle null.
     */
    val scannedDevicesLiveData: LiveData<ECDevice>

    /**
     * The type admits null, so observers must handle a null device.
     */
    val connectedDeviceLiveData: LiveData<ECDevice?>

    /**
     * The active live stream ID
     */
    val activeLiveStreamID: String

    /**
     * The URL to view the live stream
     */
    val activeLiveStreamViewingURL: String

    /**
     * The socket.io path for the active live stream
     */
    val activeLiveStreamSubscriptionSocket: String

    /**
     * Whether or not a recording is currently in progress
     */
    val isRecording: Boolean

    /**
     * Whether or not a livestream is currently in progress
     */
    val isLiveStreaming: Boolean

    /**
     * StateFlow form of isRecording; collectors see each change, unlike the Boolean snapshot
     * above.
     */
    val isRecording_2: StateFlow<Boolean>

    /**
     * StateFlow form of isLiveStreaming; collectors see each change, unlike the Boolean snapshot
     * above.
     */
    val isLiveStreaming_2: StateFlow<Boolean>

    /**
     * Null is a valid value here; startLiveStream returns a flow of the same nullable type.
     */
    val liveStreamURLFlow: StateFlow<LiveStreamURL?>

    /**
     * Returns a non-null ECDevice, unlike connectedDeviceLiveData, whose value may be null.
     */
    fun getConnectedDevice(): ECDevice

    @Throws(ECAuthorizationError::class)
    fun getRecording(
        uuid: String,
        onComplete: (ECRecording) -> Unit
    )

    suspend fun getRecording(
        uuid: String
    ): ECRecording

    /**
     * This method starts advertising the local IP via BLE and subscribes to the stream URL for
     * the given live stream ID
     *
     * @param listener - a listener to return the stream url upon discovery of the audio sniffer
     */
    fun startLiveStream(listener: ECLiveStreamListener): StateFlow<LiveStreamURL?>

    /**
     * Initializes the Eko Connect SDK
     *
     * @param apiID - keyID generated by Eko
     * @param secret - tokenID generated by Eko
     * @param installationID - your client chosen unique ID for the install (can be any
     *                         alphanumeric string)
     * @param onCompletion - returns after the SDK had been initialize with success
     */
    fun initEkoConnect(
        baseURL: String,
        apiID: String,
        secret: String,
        installationID: String,
        onCompletion: (AuthorizationStatus) -> Unit
    )

    /**
     * This method starts BLE device discovery
     *
     * @return LiveData<ECDevice> - The SDK will return devices as they are discovered on this
     *                              LiveData object
     */
    fun startDeviceDiscovery(): LiveData<ECDevice?>

    /**
     * This method stops BLE device discovery. BLE device discovery will automatically stop after
     * a certain period of time.
     */
    fun stopDeviceDiscovery()

    /**
     * Assuming a device has already successfully been connected to at least once, this method
     * starts device discovery for the prior connected-to device. If that device is discovered it
     * is automatically connected to.
     *
     * @return Boolean - True if a device could be autoconnected, otherwise False
     */
    fun startAutoConnectLastDevice(): Boolean

    /**
     * Cancels auto connecting to the last known connected device
     *
     * @return Boolean - True if the autoconnect could be cancelled, otherwise False
     */
    fun stopAutoConnectLastDevice(): Boolean


    /**
     * This method will record for the set recording duration
     */
    @Throws(ECAuthorizationError::class)
    fun startRecording(position: ECRecordingPosition, device: ECDevice)

    fun disconnectedIfNeeded()

    /**
     * This method will stop an in-progress recording early if the device has already gotten enough
     * data to successfully analyze the recording. If not enough has been recorded, it will abort.
     */
    fun stopRecording()

    /**
     * This method will discard the recording before it gets submitted to the SDK. The user must have initialized
     * some recording and called 'stopRecording' before calling this method.
     */
    fun abortRecording()

    /**
     * This method will delete an in-progress livestream
     */
    fun deleteLiveStream()

    fun setRecordingPosition(position: ECRecordingPosition)

    fun setRecordingPosture(stance: ECRecordingStance)

    fun setRecordingKind(kind: ECRecordingKind)

    fun setSendAnalysisToDevice(sendAnalysisToDevice: Boolean)

    /**
     * Raw Int overload of setMainsFilter; the overload below takes the ECMainsFilter type.
     */
    fun setMainsFilter(mains: Int)

    fun setMainsFilter(mains: ECMainsFilter)

    fun setFilteredStreaming(filtered: Boolean)

    fun audioEngine(): LocalAudioStreamingManager

    val ecRecordingFlow: StateFlow<ECRecordingResult>

    /**
     * Progress of the current recording as an Int. Collectors get the latest value at once.
     */
    val ecRecordingProgress: StateFlow<Int>
}
