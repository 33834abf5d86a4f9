/*
 * Streams the connected device's heart audio and ECG samples over a WebSocket and relays recording
 * and analysis events in both directions. startLiveStream gets or reuses the stream URL and
 * registers this object as the streaming callback of each connected device. It then opens the
 * socket with a Basic header built from the URL's user info and starts collecting recording state.
 * Device data flows through onStreamingData, then feed, then the 384-sample buffers, and
 * packAFrame turns each full buffer into a numbered JSON frame. Received text can start a
 * recording, and the failure and closed socket callbacks end in reset, which detaches everything
 * and clears the cached URL.
 */
package com.dorsazo.ekoconnect.network.socket

import android.net.Uri
import androidx.lifecycle.asFlow
import com.dorsazo.ekoconnect.analysis.ECRecordingAnalysis
import com.dorsazo.ekoconnect.data.entities.recording.ECAuscultationPosition
import com.dorsazo.ekoconnect.data.entities.recording.ECRecordingKind
import com.dorsazo.ekoconnect.data.entities.recording.ECRecordingStance
import com.dorsazo.ekoconnect.device.DeviceRepository
import com.dorsazo.ekoconnect.device.ECDevice
import com.dorsazo.ekoconnect.device.ECDeviceType
import com.dorsazo.ekoconnect.device.flow.heartRate
import com.dorsazo.ekoconnect.eventlisteners.external.ECLiveStreamListener
import com.dorsazo.ekoconnect.network.response.ECRecordingPosition
import com.dorsazo.ekoconnect.network.response.LiveStreamURL
import com.dorsazo.ekoconnect.recording.ECRecording
import com.dorsazo.ekoconnect.recording.RecordingService
import com.dorsazo.ekoconnect.recording.dto.CreateRecordingRequest
import com.dorsazo.ekoconnect.recording.dto.ECRecordingChannel
import com.dorsazo.ekoconnect.repo.LiveStreamRepository
import com.dorsazo.ekoconnect.tasker.ECTasker
import com.dorsazo.ekoconnect.utils.ECLogger
import com.dorsazo.library.interfaces.EDStreamingDataCallback
import com.dorsazo.library.models.StreamingData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.encodeUtf8
import okio.ByteString.Companion.toByteString

/**
 * One instance is both the LiveStreamService and the device library's streaming-data callback, so
 * it is what gets added to and removed from the device. Socket, buffers, listeners and jobs are
 * plain fields touched by socket callbacks, tasker coroutines and device callbacks.
 */
class LiveStreamServiceImpl @Inject internal constructor(
    private val httpClient: OkHttpClient,
    private val liveStreamRepository: LiveStreamRepository,
    private val moshi: Moshi,
    private val ecTasker: ECTasker,
    private val logger: ECLogger,
    private val recordingService: RecordingService,
    private val deviceRepository: DeviceRepository
) : LiveStreamService, EDStreamingDataCallback {

    companion object {
        private const val TAG = "LiveStreamService"
        private const val AUTHORIZATION = "Authorization"
        private const val TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'"
        /**
         * PCG sample count that fills one outgoing frame; each ECG lead is sent with whatever
         * arrived for the same indices, so at most 384 per lead per frame.
         */
        private const val LIVE_STREAM_AUDIO_BUFFER_THRESHOLD = 384
        private const val LIVE_STREAM_ECG_BUFFER_THRESHOLD = LIVE_STREAM_AUDIO_BUFFER_THRESHOLD / 8
        private const val EMPTY_STRING = ""
        private const val NA_TEXT = "NA"
        private const val KEY_ECG = "filteredECG"
        private const val KEY_ANALYSIS = "analysis"
        private const val KEY_API_RESPONSE = "api_response"
        private const val KEY_UNFILTERED_AUDIO = "unfiltered"
        private const val KEY_FILTERED_AUDIO = "filteredAudio"
        private const val SOCKET_MESSAGE_RECORDING_START = "recording_start"
        private const val SOCKET_MESSAGE_RECORDING_FINISH = "recording_finish"
        private const val SOCKET_MESSAGE_ANALYSIS_START = "analysis_start"
        private const val SOCKET_MESSAGE_ANALYSIS_FINISH = "analysis_finish"
        private const val SOCKET_MESSAGE_FAILURE = "failure"

        /**
         * Sent as one binary message right before the normal close in stopLiveStream; built lazily
         * once and shared by every instance.
         */
        val closingBytes: ByteArray by lazy {
            byteArrayOf(
                0x00,
                0x00,
                0xFF.toByte(),
                0xFF.toByte(),
                0x00,
                0x00,
                0xFF.toByte(),
                0xFF.toByte(),
                0x00,
                0x00,
                0xFF.toByte(),
                0xFF.toByte()
            )
        }
    }

    /**
     * Set only when startLiveStream obtains a URL and cleared by stop or reset; feed returns early
     * while it is null, so no frames are packed without a socket.
     */
    private var wsInterface: WebSocket? = null
    private var connectedDeviceCollectionJob: Job? = null
    var recordingListeners: Job? = null
    /**
     * Both flows are exposed read-only and cast back to MutableStateFlow internally to emit; the
     * cached URL is reused by liveStreamURL until reset clears it.
     */
    override val liveStreamURLFlow: StateFlow<LiveStreamURL?> = MutableStateFlow(null)
    override val liveStreamActive: StateFlow<Boolean> = MutableStateFlow(false)

    private var currentECRecordingKind: ECRecordingKind = ECRecordingKind.NONE
    private var currentECRecordingStance: ECRecordingStance = ECRecordingStance.NONE
    /**
     * Starts from the NONE kind, position and stance; the kind and stance setters copy it with new
     * display names, and feed falls back to its position and stance when callers pass null.
     */
    private var currentECRecordingPosition: ECRecordingPosition = ECRecordingPosition(
        kind = currentECRecordingKind.displayName,
        position = ECAuscultationPosition.NONE.displayName,
        stance = currentECRecordingStance.displayName
    )
    /**
     * Written into each frame as seq; getAndIncrement in packAFrame yields 0, 1, 2, and so on, and
     * reset puts it back to 0.
     */
    private val frameCounter = AtomicInteger(0)
    private val useFilteredAudio = AtomicBoolean(false)

    /**
     * The capacity is only initial sizing; all four deques are cleared after every sent frame, so
     * between calls they hold fewer than 384 PCG samples.
     */
    private val pcgArrayDeque: ArrayDeque<Short> = ArrayDeque(LIVE_STREAM_AUDIO_BUFFER_THRESHOLD)
    private val ecgArrayDeque: ArrayDeque<Short> = ArrayDeque(LIVE_STREAM_AUDIO_BUFFER_THRESHOLD)
    private val ecg1ArrayDeque: ArrayDeque<Short> = ArrayDeque(LIVE_STREAM_AUDIO_BUFFER_THRESHOLD)
    private val ecg2ArrayDeque: ArrayDeque<Short> = ArrayDeque(LIVE_STREAM_AUDIO_BUFFER_THRESHOLD)

    /**
     * The WebSocketMessage adapter serves both directions: it parses received text and serializes
     * every event message this class sends.
     */
    private val outgoingFrameAdapter: JsonAdapter<LiveStreamData> = moshi.adapter(LiveStreamData::class.java)
    private val incomingMessageAdapter: JsonAdapter<WebSocketMessage> = moshi.adapter(WebSocketMessage::class.java)

    /**
     * Blocks the caller only when no URL is cached, while the repository is asked for one; the
     * result, possibly null, is emitted and returned. Example: the first call fetches and caches
     * URL A, and a second call returns A without another request.
     */
    override fun liveStreamURL(): LiveStreamURL? = runBlocking {
        val workingURL = liveStreamURLFlow.value ?: liveStreamRepository.getStreamURL()
        (liveStreamURLFlow as MutableStateFlow<LiveStreamURL?>).emit(workingURL)
        workingURL
    }

    var listeners: MutableSet<ECLiveStreamListener> = mutableSetOf()

    override fun startLiveStream(listener: ECLiveStreamListener?) {
        // A call while the stream is active does nothing, and its listener is not added either.
        if (liveStreamActive.value) return
        if (listener != null) listeners.add(listener)
        // Any earlier collector is cancelled first so only one job registers the callback; every
        // non-null device emitted by the LiveData gets this instance as its streaming callback.
        connectedDeviceCollectionJob?.cancel()
        connectedDeviceCollectionJob =
            ecTasker.launch("liveStream_connectedDeviceCollector") {
                deviceRepository.connectedDeviceLiveData.asFlow().collect { ecDevice: ECDevice? ->
                    ecDevice?.edDevice?.addStreamingDataCallback(this@LiveStreamServiceImpl)
                }
            }
        // Without a URL no socket is opened and active stays false, though the device collector
        // has already started.
        liveStreamURL()?.let { liveStreamURL ->
            val wsrequest = makeWSSRequest(liveStreamURL)
            wsInterface = httpClient.newWebSocket(wsrequest, wsListener)
            (liveStreamActive as MutableStateFlow<Boolean>).tryEmit(true)
            recordingListeners = startListeningForRecordings()
        }
    }

    /**
     * The device collector is cancelled synchronously so no further device gets the callback;
     * detaching, listener cleanup and socket shutdown run later on the tasker.
     */
    override fun stopLiveStream() {
        connectedDeviceCollectionJob?.cancel()
        connectedDeviceCollectionJob = null
        ecTasker.launch(
            taskName = "stopLiveStream_${liveStreamURLFlow.value?.uuid}"
        ) {
            val edDevice = deviceRepository.connectedDevice()
            edDevice?.edDevice?.removeStreamingDataCallback(this@LiveStreamServiceImpl)
            listeners.clear()
            // Waiting for the recording collector to stop keeps it from sending event messages
            // after the closing bytes.
            recordingListeners?.cancelAndJoin()
            wsInterface?.send(closingBytes.toByteString())
            // Status 1000 is the normal-closure code; clearing wsInterface afterwards makes feed
            // drop any further samples.
            wsInterface?.close(1000, "Stopped Live Stream")
            wsInterface = null
        }
    }

    /**
     * Used by the failure and closed callbacks. The synchronous part detaches from the device and
     * socket at once. The coroutine then marks the stream inactive, restarts the sequence at 0 and
     * asks the repository to delete the livestream by its uuid, if any. It clears the cached URL
     * last, after the uuid has been read, so the next start fetches a new one.
     */
    fun reset() {
        connectedDeviceCollectionJob?.cancel()
        connectedDeviceCollectionJob = null
        recordingListeners?.cancel()
        recordingListeners = null
        deviceRepository.connectedDevice()?.edDevice?.removeStreamingDataCallback(this)
        wsInterface = null
        ecTasker.launch(
            taskName = "resetLiveStream_${liveStreamURLFlow.value?.uuid}"
        ) {
            (liveStreamActive as MutableStateFlow<Boolean>).emit(false)
            frameCounter.set(0)
            liveStreamURLFlow.value?.uuid?.let {
                liveStreamRepository.deleteLivestream(uuid = it)
            }
            (liveStreamURLFlow as MutableStateFlow<LiveStreamURL?>).emit(null)
        }
    }
    private fun makeWSSRequest(url: LiveStreamURL): Request {

        val uri = Uri.parse(url.transmissionSocket).buildUpon().appendQueryParameter(
            "v", "v3"
        ).build()
        val userInfo = uri?.userInfo?.toByteArray()
        val authString = "Basic ${Base64.getEncoder().encodeToString(userInfo)}"
        return Request.Builder().url(uri.toString()).header(AUTHORIZATION, authString).build()
    }

    /**
     * OkHttp invokes these callbacks; each one forwards to every registered listener, and the two
     * terminal ones end in reset.
     */
    private val wsListener: WebSocketListener = object : WebSocketListener() {
        /** Invoked when a web socket has been accepted by the remote peer and may begin transmitting messages. */
        override fun onOpen(webSocket: WebSocket, response: Response) {
            super.onOpen(webSocket, response)
            val streamURL = liveStreamURLFlow.value
            logger.debug(
                TAG,
                "---- LiveStream started $streamURL ----",
            )
            // URL fields that are missing are reported to listeners as empty strings.
            listeners.forEach {
                it.startedLiveStream(
                    streamID = streamURL?.uuid ?: EMPTY_STRING,
                    viewerURL = streamURL?.viewingURL ?: EMPTY_STRING,
                    embeddedURL = streamURL?.subscriptionSocket ?: EMPTY_STRING
                )
            }
        }

        /** Invoked when a web socket has been closed due to an error reading from or writing to the network.
         *  Both outgoing and incoming messages may have been lost.
         *  No further calls to this listener will be made. */
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            super.onFailure(webSocket, t, response)
            logger.debug(
                TAG,
                "livestream ended request: ${webSocket.request()}"
            )
            logger.error(TAG, "Error in the livestream ${response?.toString()}", t)
            val streamURL = liveStreamURLFlow.value
            listeners.forEach {
                it.failedLiveStream(
                    streamID = streamURL?.uuid ?: EMPTY_STRING,
                    error = t.stackTraceToString()
                )
            }
            // Runs after the listeners are notified, because reset's coroutine clears the URL
            // whose uuid was just reported.
            reset()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            super.onClosed(webSocket, code, reason)
            val streamURL = liveStreamURLFlow.value
            listeners.forEach { it.endedLiveStream(streamID = streamURL?.uuid ?: EMPTY_STRING) }
            reset()
        }

        /** Invoked when a text (type 0x1) message has been received. */
        override fun onMessage(webSocket: WebSocket, text: String) {
            super.onMessage(webSocket, text)
            parseIncomingMessage(webSocket, text)
        }
    }

    /**
     * Appends one sample to the PCG buffer; ArrayDeque.add always returns true, and feed does not
     * read the result.
     */
    private fun processPCG(
        deviceType: ECDeviceType,
        pcg: Short
    ): Boolean {

        return pcgArrayDeque.add(pcg)
    }

    /** Add a frame to its corresponding live stream buffer.
     * If a buffer is full it is immediately send to eko api
     *
     * @param ecDeviceType Type of device that is providing the data
     * @param bulk bulk will contain pcg and if connected depending on device type and recording kind it will contain the ecg data
     * @param heartRate heart rate
     * @param position auscultation position
     * @param posture stance of patient during recording
     */
    override fun feed(
        ecDeviceType: ECDeviceType,
        bulk: Map<ECRecordingChannel, ShortArray>,
        heartRate: Int?,
        position: String?,
        posture: String?
    ) {
        // Taken once so the whole call uses one socket even if stop clears the field meanwhile;
        // with no socket, incoming samples are dropped rather than buffered.
        val wsInterface = this.wsInterface ?: return
        // Null arguments fall back to the current recording position's position and stance names.
        val position = position ?: currentECRecordingPosition.position
        val posture = posture ?: currentECRecordingPosition.stance
        // The PCG channel must be present, since the non-null assertion throws otherwise, and its
        // length drives the loop. An ECG sample is added only where its own array has that index.
        // Channel ecg1 fills ecgArrayDeque, ecg2 fills ecg1ArrayDeque and ecg3 fills
        // ecg2ArrayDeque.
        for (index in bulk[ECRecordingChannel.pcg]!!.indices) {
            processPCG(ecDeviceType, bulk[ECRecordingChannel.pcg]!![index])
            bulk[ECRecordingChannel.ecg1]?.getOrNull(index)?.let(ecgArrayDeque::add)
            bulk[ECRecordingChannel.ecg2]?.getOrNull(index)?.let(ecg1ArrayDeque::add)
            bulk[ECRecordingChannel.ecg3]?.getOrNull(index)?.let(ecg2ArrayDeque::add)
            // Flushes exactly when 384 PCG samples are buffered. Example: with 300 already
            // buffered and a bulk of 100, index 83 brings the count to 384, so a frame is sent and
            // every deque is cleared, and the remaining 16 samples begin the next frame.
            if (pcgArrayDeque.toList().size >= LIVE_STREAM_AUDIO_BUFFER_THRESHOLD) {
                val isSuccessful = wsInterface.send(
                    packAFrame(ecDeviceType, heartRate, position, posture)
                )
                // A false result is only logged; the buffers are still cleared, so that frame's
                // samples are lost.
                if (!isSuccessful) logger.error(TAG, "Error sending a websocket packet", null)
                pcgArrayDeque.clear()
                ecgArrayDeque.clear()
                ecg1ArrayDeque.clear()
                ecg2ArrayDeque.clear()
            }
        }
    }

    override fun setRecordingPosition(position: ECRecordingPosition) {
        currentECRecordingPosition = position
    }

    /**
     * Keeps the separate kind field and the kind name inside the position in step.
     */
    override fun setRecordingKind(kind: ECRecordingKind) {
        currentECRecordingKind = kind
        currentECRecordingPosition = currentECRecordingPosition.copy(kind = kind.displayName)
    }

    /**
     * Same pairing as for kind, here for the stance field and its name in the position.
     */
    override fun setRecordingStance(stance: ECRecordingStance) {
        currentECRecordingStance = stance
        currentECRecordingPosition = currentECRecordingPosition.copy(stance = stance.displayName)
    }

    /** Invoked to notify participants that a recording has started.
     *
     * @param recordingDuration Length of the recording
     */
    override fun onRecordingStarted(recordingDuration: Float) {
        // Event messages carry an action type, a payload and a UTC timestamp; with no socket the
        // send is skipped without error.
        val message = WebSocketMessage(
            requestedActionType = SOCKET_MESSAGE_RECORDING_START,
            message = RecordingStart(duration = recordingDuration),
            timestamp = getTimeStamp()
        )
        wsInterface?.send(incomingMessageAdapter.toJson(message))
    }

    /** Invoked to notify participants that a recording has ended.
     *
     * @param recording [ECRecording] containing all the data relevant to the recording.
     */
    override fun onRecordingEnded(recording: ECRecording) {
        val message = WebSocketMessage(
            requestedActionType = SOCKET_MESSAGE_RECORDING_FINISH,
            message = RecordingFinish(recordingId = recording.uuid),
            timestamp = getTimeStamp()
        )
        wsInterface?.send(incomingMessageAdapter.toJson(message))
        // Listeners are notified even when no socket exists.
        listeners.forEach { it.recordingEnded(recording) }
    }

    /** Invoked to notify participants that the sdk encountered an error.
     *
     * @param recordingFailedReason optional argument to list problems, in some cases this could be NA
     */
    override fun onRecordingFailed(recordingFailedReason: String?) {
        val message = WebSocketMessage(
            requestedActionType = SOCKET_MESSAGE_FAILURE,
            message = recordingFailedReason ?: NA_TEXT,
            timestamp = getTimeStamp()
        )
        wsInterface?.send(incomingMessageAdapter.toJson(message))
    }

    /** Invoked to notify participants that analysis for the recording has started.
     *
     * @param recordingId uuid of the recording that was just gathering data
     * @param kind kind of recording
     */
    override fun onAnalyseIsStarted(recordingId: String?, kind: String?) {
        val message = WebSocketMessage(
            requestedActionType = SOCKET_MESSAGE_ANALYSIS_START,
            message = AnalysisStartMessage(
                kind = kind,
                recordingId = recordingId
            ),
            timestamp = getTimeStamp()
        )

        // Unlike the other events, this one goes out as a binary message of UTF-8 JSON; listeners
        // are notified even without a socket.
        incomingMessageAdapter.toJson(message).encodeUtf8()
            .let { wsInterface?.send(it) }
        listeners.forEach { it.analysisStarted() }
    }

    /** Invoked to notify participants that analysis for the recording has completed.
     *
     * @param analysisResult ECRecordingAnalysis objects that contains the results from the analysis for the recording
     */
    override fun onAnalyseFinished(analysisResult: ECRecordingAnalysis?) {
        // The payload nests as api_response, then analysis, then the result; a null result is
        // still sent, but listeners hear only about a non-null one.
        val message = WebSocketMessage(
            requestedActionType = SOCKET_MESSAGE_ANALYSIS_FINISH,
            message = mapOf(
                KEY_API_RESPONSE to mapOf(
                    KEY_ANALYSIS to analysisResult
                )
            ),
            timestamp = getTimeStamp()
        )
        wsInterface?.send(incomingMessageAdapter.toJson(message))
        analysisResult?.let { result -> listeners.forEach { it.analysisReady(result) } }
    }

    /**
     * set to true if you want the filtered audio to be sent over the web socket
     * default is false
     *
     * @param value
     */
    override fun useFilteredAudio(value: Boolean) = useFilteredAudio.set(value)

    /**
     * A fresh formatter on each call, set to UTC so the literal Z suffix in the pattern matches
     * the zone.
     */
    override fun getTimeStamp(): String = SimpleDateFormat(
        TIMESTAMP_FORMAT,
        Locale.getDefault()
    ).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(System.currentTimeMillis())

    private fun packAFrame(
        deviceType: ECDeviceType,
        heartRate: Int?,
        position: String?,
        posture: String?,
    ): String {
        // Device type picks the ECG leads: duo and duo1_5 send only the first buffer, core and
        // core2 send null, and any other type sends all three.
        val ecgBuffers: Array<ShortArray>? = when (deviceType) {
            ECDeviceType.duo,
            ECDeviceType.duo1_5 -> arrayOf(ecgArrayDeque.toShortArray())

            ECDeviceType.core,
            ECDeviceType.core2 -> null

            else -> arrayOf(
                ecgArrayDeque.toShortArray(),
                ecg1ArrayDeque.toShortArray(),
                ecg2ArrayDeque.toShortArray()
            )
        }

        // Heart rate null, zero or negative becomes "--", and 72 becomes "72". The audio type flag
        // only labels the frame; the samples always come from the PCG buffer.
        val packedFrame = outgoingFrameAdapter.toJson(
            LiveStreamData(
                audio = pcgArrayDeque.toShortArray(),
                ECG = ecgBuffers,
                heartRate = if ((heartRate ?: 0) <= 0) "--" else "$heartRate",
                position = position,
                posture = posture,
                seq = frameCounter.getAndIncrement(),
                audioType = if (useFilteredAudio.get()) {
                    KEY_FILTERED_AUDIO
                } else {
                    KEY_UNFILTERED_AUDIO
                }
            )
        )
        return packedFrame
    }

    /**
     * A parsed message acts only when a device is connected and it reports a recording request.
     * Then a 15-second recording starts with the current position, a recording_start message goes
     * back on the same socket and listeners are told. Parse errors and any exception from starting
     * the recording are caught and printed, so this socket callback does not throw.
     */
    private fun parseIncomingMessage(webSocket: WebSocket, text: String) {
        try {
            val websocketMessage = incomingMessageAdapter.fromJson(text)
            deviceRepository.connectedDevice()?.let { ecDevice ->
                if (websocketMessage?.isRecordingRequested() == true) {
                    recordingService.startRecording(
                        CreateRecordingRequest(
                            position = currentECRecordingPosition,
                            device = ecDevice,
                            duration = 15
                        )
                    )
                    val message = WebSocketMessage(
                        requestedActionType = SOCKET_MESSAGE_RECORDING_START,
                        message = RecordingStart(duration = 15F),
                        timestamp = getTimeStamp()
                    )
                    logger.error(TAG, "livestream recording started message")
                    webSocket.send(incomingMessageAdapter.toJson(message))
                    listeners.forEach { it.recordingStarted() }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each emission carrying an ecRecording sends recording_finish and notifies listeners. With
     * analysis access it also sends analysis_start, fetches the analysis and sends analysis_finish
     * only for a non-null result. An analysis error is logged and collection goes on for later
     * recordings.
     */
    private fun startListeningForRecordings(): Job {
        return ecTasker.launch(
            taskName = "start-recording-livestream-listener"
        ) {
            logger.debug(TAG, "---- Listening for new ECRecording objects ----")
            recordingService.ecRecordingStateFlow.collect {
                val ecRecording = it?.ecRecording ?: return@collect
                onRecordingEnded(
                    ecRecording
                )
                if (ecRecording.hasAnalysisAccess()) {
                    onAnalyseIsStarted(ecRecording.uuid, ecRecording.kind)
                    try {
                        val analysisResult = ecRecording.getRecordingAnalysis()
                        if (analysisResult != null) {
                            onAnalyseFinished(analysisResult)
                        }
                    } catch (e: Exception) {
                        logger.error(
                            TAG,
                            "Error during Analysis requested from the web",
                            e
                        )
                    }
                }
            }
        }
    }

    /** Feeds the streaming data of the connected device into the live stream buffers. */
    override fun onStreamingData(data: StreamingData) {
        // Builds the bulk map from the delayed audio and the three filtered ECG leads and drops
        // null arrays, so feed sees only channels with data. Heart rate is the device flow's
        // current value converted to Int. Position and posture are null so feed uses the current
        // recording position, and data is ignored when no device is connected.
        val pcg = data.delayedAudio
        val ecgs = arrayOf(data.filteredEcgLeadOne, data.filteredEcgLeadTwo, data.filteredEcgLeadThree)
        deviceRepository.connectedDevice()?.let { ecDevice ->
            val heartRate = ecDevice.heartRate().value
            feed(
                ecDeviceType = ecDevice.type,
                bulk = mapOf(
                    ECRecordingChannel.pcg to pcg,
                    ECRecordingChannel.ecg1 to ecgs[0],
                    ECRecordingChannel.ecg2 to ecgs[1],
                    ECRecordingChannel.ecg3 to ecgs[2]
                ).mapNotNull { (channel, samples) -> samples?.let { channel to it } }.toMap(),
                heartRate = heartRate?.toInt(),
                position = null,
                posture = null
            )
        }
    }
}
