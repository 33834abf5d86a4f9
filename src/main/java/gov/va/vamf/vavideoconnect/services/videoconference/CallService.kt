/*
 * Runs a video call as a bound Android service: it joins a conference through pexipApi, builds a
 * WebRTC peer connection from a camera and the microphone, and trades SDP offers and ICE
 * candidates with the server. start() fixes the setup order: renderers on one shared EGL context,
 * then the peer connection factory, local tracks, the peer connection and the first offer. end()
 * tears all of these down again. Before each offer is sent, it gets bandwidth and content lines,
 * and its ICE credentials are kept for the candidates sent later. Resolution, blur, camera and
 * mute changes adjust capture or renegotiate, while the remaining methods forward conference
 * commands and server events between callers and pexipApi.
 */
package gov.va.vamf.vavideoconnect.services.videoconference

import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Binder
import android.os.IBinder
import android.util.Log
import android.view.View
import androidx.lifecycle.asLiveData
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import dagger.hilt.android.AndroidEntryPoint
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.data.db.VmrHistoryDatabase
import gov.va.vamf.vavideoconnect.data.entities.VmrHistory
import gov.va.vamf.vavideoconnect.data.model.ConferenceSessionInfo
import gov.va.vamf.vavideoconnect.services.logging.MetricsService
import gov.va.vamf.vavideoconnect.utils.AppSettings
import gov.va.vamf.vavideoconnect.vision.SegmentationProcessor
import javax.inject.Inject
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CameraVideoCapturer.CameraEventsHandler
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.MediaStreamTrack.MediaType
import org.webrtc.PeerConnection
import org.webrtc.PeerConnection.BundlePolicy
import org.webrtc.PeerConnection.IceConnectionState
import org.webrtc.PeerConnection.IceGatheringState
import org.webrtc.PeerConnection.IceServer
import org.webrtc.PeerConnection.RTCConfiguration
import org.webrtc.PeerConnection.SdpSemantics
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VVCCamera1Capturer
import org.webrtc.VVCCameraEnumerator
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

@AndroidEntryPoint
class CallService : Hilt_CallService(), CoroutineScope by MainScope() {

    /**
     * Handed to every client that binds, so callers reach this same instance through
     * CallBinder.getService().
     */
    private var binder: IBinder = CallBinder()

    @Inject
    lateinit var metricsService: MetricsService

    /**
     * Process-wide state shared by every instance and caller: start() sets the three call fields
     * after a successful token request, and end() clears them.
     */
    companion object {
        /**
         * Read by the delayed ICE check in onIceConnectionChange, so after end() the pending
         * restart is skipped.
         */
        var isConnected: Boolean = false
        var participantName = ""
        var participantUuid = ""

        /**
         * Indexes into remoteTracks for getTrack: 0 is the first remote video track of the latest
         * stream and 1 is the second.
         */
        var REMOTE_VIDEO_TRACK = 0
        var REMOTE_PRESENTATION_TRACK = 1

        const val TAG = "CallService"

        /**
         * Returns the part after the first "@", or the whole string if there is none. For example
         * "a@b" gives "b", "a" gives "a", and "a@b@c" gives "b" because only index 1 is read.
         */
        fun getHost(conference: String): String {
            val sd = conference.split("@")
            if(sd.size == 1) return sd[0]
            return sd[1]
        }
    }

    /**
     * Holds the previous ICE state while onIceConnectionChange runs, because it is assigned only
     * at the end of that callback.
     */
    internal var iceState: IceConnectionState? = null

    /**
     * Taken from the latest local offer by saveIceCredentials; sendNewIceCandidate sends nothing
     * until both the ufrag and the password are set.
     */
    private var iceUFrag: String? = null
    private var icePwd: String? = null
    /**
     * Media ids from every offer are appended here and only cleared in end(), so after
     * renegotiation the same mid can appear more than once.
     */
    private var iceMid: ArrayList<String> = ArrayList()
    /**
     * Frame rate used both for camera capture (as 30) and in the bandwidth formula of
     * mutateSdpToBandwidth.
     */
    private var fps = 30.0

    /**
     * Replaced by gotRemoteStream with the video tracks of the most recent remote stream; stays
     * null until a remote track arrives.
     */
    private var remoteTracks: List<VideoTrack>? = null


    private lateinit var pexipApi: PexipApi
    private var peerConnectionStatsJob: Job? = null

    private var rootEglBase: EglBase? = null
    private var factory: PeerConnectionFactory? = null

    private var videoCapturer: VideoCapturer? = null
    private var localVideoTrack: VideoTrack? = null

    /**
     * currentResolution is what offers are sized for, and maxResolution caps what the camera is
     * asked to capture; renegotiate can set currentResolution above the cap.
     */
    var currentResolution = Resolution.P720
    var maxResolution = Resolution.P720
    /**
     * Cap applied while background blur is on; see blurBackground.
     */
    private val maxResolutionOnBlur = Resolution.P288

    private var localAudioTrack: AudioTrack? = null
    private var localPresentationTrack: MediaStreamTrack? = null
    private var videoSource: VideoSource? = null
    private var cameraInfo: String? = null
    /**
     * Set by cameraEventHandler: true on disconnect, false again when a camera starts opening.
     */
    var cameraDisconnected = false

    private lateinit var conferenceVideoProcessor: ConferenceVideoProcessor
    private lateinit var segmentationProcessor: SegmentationProcessor


    /**
     * These lateinit renderers are assigned only by start(), so end() called before start() throws
     * when it releases them.
     */
    private lateinit var localRenderer: SurfaceViewRenderer
    private lateinit var remoteRenderer: SurfaceViewRenderer
    private lateinit var presentationRender: SurfaceViewRenderer


    private var audioSource: AudioSource? = null
    private var audioConstraints: MediaConstraints? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    var peerConnection: PeerConnection? = null
        private set
    private var connectionMonitor : ConnectionMonitor? = null

    private var callServiceCallBacks: CallServiceCallBacks? = null

    override fun onCreate() {
        super.onCreate()
        // The conference host comes from the alias; a setting can point it at another server.
        val requestQueue = Volley.newRequestQueue(applicationContext, HurlStack { AppSettings.url(it) })
        // Creating the API here means pexipApi exists before any start(), end() or command method
        // can use it.
        pexipApi = PexipApi(requestQueue)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // START_NOT_STICKY keeps the system from recreating the service after it is killed; calls
        // are driven through binding, not through intents.
        return START_NOT_STICKY
    }

    inner class CallBinder : Binder() {
        fun getService(): CallService = this@CallService
    }

    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return binder
    }

    /**
     * Receives reconnect, failure and connection-quality events; passing null stops them being
     * delivered.
     */
    fun setCallbacks(callbacks: CallServiceCallBacks?) {
        callServiceCallBacks = callbacks
    }

    /**
     * Joins a conference and, on success, brings up all media. Setup fails fast if pexipApi.setup
     * rejects the alias, PIN or name. Otherwise the token request runs asynchronously and the
     * media chain is built only inside its success callback.
     */
    fun start(
        localView: SurfaceViewRenderer,
        remoteView: SurfaceViewRenderer,
        presentationView: SurfaceViewRenderer,
        conference: String,
        pin: String,
        displayName: String,
        saveVmrToHistory: Boolean = false,
        isTransfer: Boolean = false,
        callback: ConferenceCallback,
    ) {

        this.localRenderer = localView
        this.remoteRenderer = remoteView
        this.presentationRender = presentationView

        // Created before any token request so the capturer can be given it in
        // createVideoTrackFromCameraAndShowIt.
        segmentationProcessor = SegmentationProcessor(applicationContext)

        val setup: Boolean = pexipApi.setup(
            conference,
            pin,
            displayName,
            callback,
        )
        if (!setup) {
            callback.onCallError(getString(R.string.conference_connect_error_dialog_generic))
            return
        }

        pexipApi.requestToken(isTransfer, object : PexipSetupCallback {
            override fun onSuccess(result: String?, sessionInfo: ConferenceSessionInfo?) {
                // History is written only after the token is granted, so failed joins are not
                // saved.
                if (saveVmrToHistory) {
                    val vmr = VmrHistory(conference, pin, displayName)
                    saveToVmrHistory(vmr)
                }
                // Order matters: the EGL context from initializeSurfaceViews feeds the factory,
                // the factory makes the tracks and the peer connection, and startStreamingVideo
                // needs both to add tracks and send the first offer.
                initializeSurfaceViews()
                initializePeerConnectionFactory()
                createVideoTrackFromCameraAndShowIt()
                createPeerConnection(callback)
                startStreamingVideo()
                Companion.isConnected = true
                Companion.participantName = displayName
                Companion.participantUuid = pexipApi.participantUuid
                // Reports the role pexipApi got with the token, together with the session info
                // from the token response.
                callback.onCallSuccess(pexipApi.participantRole, sessionInfo)
            }

            override fun onError(result: String?) {
                callback.onCallError(result ?: getString(R.string.conference_connect_error_dialog_generic))
            }
        })
    }

    /**
     * Releases the call in dependency order. The capturer stops first, then the renderers and the
     * EGL context. Then the token is released, the monitor is stopped and the peer connection is
     * closed. The tracks and sources made by the factory follow, and the factory itself goes last.
     * A stopCapture interruption is rethrown as RuntimeException, which leaves the remaining
     * cleanup undone.
     */
    fun end() {
        videoCapturer?.let {
            try {
                it.stopCapture()
            } catch (e: InterruptedException) {
                throw RuntimeException(e)
            }
            it.dispose()
            videoCapturer = null
        }
        Companion.isConnected = false
        Companion.participantName = ""
        Companion.participantUuid = ""
        localRenderer.release()
        remoteRenderer.release()
        presentationRender.release()
        surfaceTextureHelper?.dispose()
        // conferenceVideoProcessor exists only if camera setup ran, so the check avoids touching
        // an unset lateinit.
        if (::conferenceVideoProcessor.isInitialized) conferenceVideoProcessor.release()
        rootEglBase?.release()
        surfaceTextureHelper = null
        rootEglBase = null
        iceUFrag = null
        icePwd = null
        iceMid.clear()
        iceState = null
        pexipApi.releaseToken()
        connectionMonitor?.stop()

        // cancel() here cancels the whole MainScope the service delegates to, not only the stats
        // job, so every coroutine launched from this service's scope stops.
        if(peerConnectionStatsJob != null)
            cancel()
        peerConnection?.close()
        peerConnection?.dispose()
        peerConnection = null
        localPresentationTrack = null
        localVideoTrack?.dispose()
        localVideoTrack = null
        localAudioTrack?.dispose()
        localAudioTrack = null
        videoSource?.dispose()
        videoSource = null
        audioSource?.dispose()
        audioSource = null
        factory?.dispose()
        factory = null
    }

    /**
     * Runs the database work on a new background thread. It inserts the entry and then calls
     * deleteOldRows to prune the table; the caller does not wait for either step.
     */
    internal fun saveToVmrHistory(vmrHistory: VmrHistory) {
        Thread(Runnable {
            val db = VmrHistoryDatabase.getDatabase(applicationContext)
            db.vmrHistoryDao().insertVmrHistory(vmrHistory)
            db.vmrHistoryDao().deleteOldRows()
        }).start()


    }

    /**
     * One EglBase is shared by all three renderers and, later, by the codec factories and the
     * capture texture helper, so this must run before initializePeerConnectionFactory.
     */
    internal fun initializeSurfaceViews() {
        rootEglBase = EglBase.create()

        localRenderer.apply {
            // Draws the local preview above the other surface views when they overlap.
            setZOrderMediaOverlay(true)
            init(rootEglBase?.eglBaseContext, null)
            setEnableHardwareScaler(true)
            setMirror(false)
        }

        remoteRenderer.apply {
            init(rootEglBase?.eglBaseContext, null)
            setEnableHardwareScaler(true)
            setMirror(false)
        }

        presentationRender.apply {
            init(rootEglBase?.eglBaseContext, null)
            setEnableHardwareScaler(true)
            setMirror(false)
        }

    }

    /**
     * Initializes WebRTC globally and builds the factory with hardware-aware codecs on the shared
     * EGL context. The two true flags of DefaultVideoEncoderFactory turn on the Intel VP8 encoder
     * and H.264 High Profile.
     */
    internal fun initializePeerConnectionFactory() {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(applicationContext).createInitializationOptions())
        val options = PeerConnectionFactory.Options()
        val defaultVideoEncoderFactory = DefaultVideoEncoderFactory(rootEglBase?.eglBaseContext, true, true)
        val defaultVideoDecoderFactory = DefaultVideoDecoderFactory(rootEglBase?.eglBaseContext)

        factory = PeerConnectionFactory.builder()
            .setOptions(options)
            .setVideoEncoderFactory(defaultVideoEncoderFactory)
            .setVideoDecoderFactory(defaultVideoDecoderFactory)
            .createPeerConnectionFactory()
    }

    /**
     * Builds the local media. A camera capturer feeds a SurfaceTextureHelper on the shared EGL
     * context, and its frames pass through conferenceVideoProcessor into videoSource. The video
     * and audio tracks are then made from the factory, and capture starts at currentResolution.
     * Both checks throw RuntimeException with cameraInfo, which names the last camera tried.
     */
    internal fun createVideoTrackFromCameraAndShowIt() {

        videoCapturer = createVideoCapturer() ?: throw RuntimeException("VideoCapture is null with camera info: $cameraInfo")

        conferenceVideoProcessor = ConferenceVideoProcessor()

        videoCapturer?.let {
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase?.eglBaseContext)
            videoSource = factory?.createVideoSource(it.isScreencast)
            videoSource?.setVideoProcessor(conferenceVideoProcessor)
            it.initialize(surfaceTextureHelper, applicationContext, videoSource?.capturerObserver)
            (it as VVCCamera1Capturer).setVisionImageProcessor(segmentationProcessor)
        }
        videoSource ?: throw RuntimeException("VideoSource is null with camera info: $cameraInfo")
        // The track id "video" and stream "main" given in startStreamingVideo produce the
        // "a=msid:main video" line that createOffer tags.
        localVideoTrack = factory?.createVideoTrack("video", videoSource)
        audioConstraints = MediaConstraints()
        audioSource = factory?.createAudioSource(audioConstraints)
        localAudioTrack = factory?.createAudioTrack("audio", audioSource)

        videoCapturer?.startCapture(currentResolution.width, currentResolution.height, fps.toInt())
        localRenderer.visibility = View.VISIBLE
        localVideoTrack?.addSink(localRenderer)
    }

    /**
     * Sets up the peer connection and its observer. The only ICE server is the STUN server from
     * pexipApi, if any, so with none the list is empty and only host candidates are gathered.
     * Unified Plan is required because startStreamingVideo adds tracks and a transceiver rather
     * than streams.
     */
    internal fun createPeerConnection(callback: ConferenceCallback) {
        val iceServers: MutableList<IceServer> = ArrayList()
        pexipApi.stunServer?.let {
            val ise = IceServer.builder(it).createIceServer()
            iceServers.add(ise)
        }

        val rtcConfig = RTCConfiguration(iceServers)
        rtcConfig.bundlePolicy = BundlePolicy.MAXCOMPAT
        rtcConfig.sdpSemantics = SdpSemantics.UNIFIED_PLAN

        val observer: PeerConnection.Observer = object : PeerConnection.Observer {
            override fun onSignalingChange(signalingState: PeerConnection.SignalingState) {
                Log.d(TAG, "onSignalingChange: $signalingState")
            }

            override fun onIceConnectionChange(iceConnectionState: IceConnectionState) {
                Log.d(TAG, "onIceConnectionChange: $iceConnectionState")

                // A DISCONNECTED state often recovers by itself. After 2000 ms an ICE restart is
                // triggered only if the call is still connected and no newer state has replaced
                // DISCONNECTED in iceState.
                if (iceConnectionState == IceConnectionState.DISCONNECTED) {
                    CoroutineScope(Dispatchers.Default)
                        .launch {
                            delay(2000)
                            if (isConnected) {
                                if (iceState == IceConnectionState.DISCONNECTED) {
                                    iceRestart()
                                }
                            }
                        }
                } else if (iceConnectionState == IceConnectionState.FAILED) {
                    // Failing straight from CHECKING means media never connected, so this is
                    // reported as a call error. A failure after a working connection tries an ICE
                    // restart instead.
                    if (iceState == IceConnectionState.CHECKING) {
                        callback.onCallError(getString(R.string.conference_connect_error_dialog_media))
                    } else {
                        iceRestart()
                    }
                }

                iceState = iceConnectionState
            }

            override fun onIceConnectionReceivingChange(b: Boolean) {
                Log.d(TAG, "onIceConnectionReceivingChange: $b")
            }

            override fun onIceGatheringChange(iceGatheringState: IceGatheringState) {
                Log.d(TAG, "onIceGatheringChange: $iceGatheringState")
                // Once gathering is complete, an empty candidate is sent for each saved mid to
                // mark the end of candidates for that media section.
                if (iceGatheringState == IceGatheringState.COMPLETE) {
                    for (mid in iceMid) {
                        sendNewIceCandidate("", mid)
                    }
                }
            }

            override fun onIceCandidate(iceCandidate: IceCandidate) {
                Log.d(TAG, "onIceCandidate: $iceCandidate")

                // Each local candidate is sent to the server as it is found, along with the ufrag
                // and password of the current offer.
                sendNewIceCandidate(iceCandidate.sdp, iceCandidate.sdpMid)

                peerConnection?.addIceCandidate(iceCandidate)
            }

            override fun onIceCandidatesRemoved(iceCandidates: Array<IceCandidate>) {
                Log.d(TAG, "onIceCandidatesRemoved: ")
            }

            override fun onAddStream(mediaStream: MediaStream) {
                Log.d(TAG, "onAddStream: " + mediaStream.videoTracks.size)
            }

            override fun onRemoveStream(mediaStream: MediaStream) {
                Log.d(TAG, "onRemoveStream: ")
            }

            override fun onDataChannel(dataChannel: DataChannel) {
                Log.d(TAG, "onDataChannel: ")
                Log.d(TAG, "onDataChannel state: " + dataChannel.state())
            }

            override fun onRenegotiationNeeded() {
                Log.d(TAG, "onRenegotiationNeeded: ")
            }

            // Every stream of each added receiver goes to gotRemoteStream, so the last stream that
            // carries video decides remoteTracks.
            override fun onAddTrack(rtpReceiver: RtpReceiver, mediaStreams: Array<MediaStream>) {
                Log.d(TAG, "onAddTrack: $mediaStreams")
                for (mediaStream in mediaStreams) {
                    gotRemoteStream(mediaStream)
                }
            }
        }
        peerConnection = factory?.createPeerConnection(rtcConfig, observer)
    }

    /**
     * Sends the local audio and video in stream "main". It also adds a bare video transceiver,
     * which has no stream id, and keeps its receive track as localPresentationTrack. The first
     * offer is sent with sendUpdate false, and then stats and connection monitoring start in this
     * service's scope.
     */
    internal fun startStreamingVideo() {
        peerConnection?.addTrack(localAudioTrack, listOf("main"))
        peerConnection?.addTrack(localVideoTrack, listOf("main"))
        val videoTransceiver = peerConnection?.addTransceiver(MediaType.MEDIA_TYPE_VIDEO)
        videoTransceiver?.let {
            localPresentationTrack = it.receiver.track()
        }

        val mediaConstraints = MediaConstraints()
        mediaConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mediaConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        createOffer(mediaConstraints, currentResolution, false)

        peerConnectionStatsJob = peerConnection?.startStats(this)
        startConnectionMonitor()
    }

    /**
     * Returns Unit once quality updates are being observed, or null if there is no peer connection
     * or the monitor gives no LiveData. Observation uses the service as LifecycleOwner, so it
     * stops when the service is destroyed.
     */
    private fun startConnectionMonitor(): Unit? {
        peerConnection?.let { pc ->
            connectionMonitor = ConnectionMonitor(1000, 60)
            val liveData = connectionMonitor?.start(pc, this) ?: return null
            liveData.observe(this) { connectionQuality ->
                callServiceCallBacks?.connectionQualityChange(connectionQuality)
            }
            return Unit
        }
        return null
    }

    /**
     * Keeps the first ice-ufrag and ice-pwd of the offer and appends every a=mid value, in order,
     * to iceMid. If an attribute is missing, the earlier value stays.
     */
    private fun saveIceCredentials(sdp: SessionDescription) {
        val ufrag = Regex("a=ice-ufrag:(.*)\\r\\n").find(sdp.description)
        val pwd = Regex("a=ice-pwd:(.*)\\r\\n").find(sdp.description)
        val mid = Regex("a=mid:(.*)\\r\\n").findAll(sdp.description)

        ufrag?.let {
            iceUFrag = it.groupValues[1]
            Log.d(TAG, "saveIceCredentials: ufrag: $iceUFrag")
        }
        pwd?.let {
            icePwd = it.groupValues[1]
            Log.d(TAG, "saveIceCredentials: pwd saved")
        }
        for (match in mid) {
            iceMid.add(match.groupValues[1])
            Log.d(TAG, "saveIceCredentials: mid: ${match.groupValues[1]}")
        }
    }

    /**
     * Records the requested resolution. The camera format changes only if that resolution is
     * within maxResolution, but the new offer is always sized for the requested resolution, so
     * bandwidth can exceed what is being captured while blur caps capture.
     */
    fun renegotiate(resolution: Resolution) {
        Log.d(TAG, "renegotiate: resolution = $resolution")
        currentResolution = resolution

        if (resolution <= maxResolution) {
            changeCaptureResolution(currentResolution)
        }

        offerWithIceRestart(resolution)
    }

    /**
     * Same as iceRestart, except that video is requested only while the local video track is
     * enabled and the offer is sized for the given resolution.
     */
    private fun offerWithIceRestart(resolution: Resolution) {
        val mediaConstraints = MediaConstraints()
        mediaConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mediaConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", videoEnable().toString()))
        mediaConstraints.mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        createOffer(mediaConstraints, resolution, true)
    }

    /**
     * Tells callbacks that reconnection started, then sends a fresh offer with new ICE credentials
     * at currentResolution; sendUpdate true routes the result to the reconnect callbacks.
     */
    fun iceRestart() {
        Log.i(TAG, "ICE restarting")
        callServiceCallBacks?.reconnecting()
        val mediaConstraints = MediaConstraints()
        mediaConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mediaConstraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        mediaConstraints.mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        createOffer(mediaConstraints, currentResolution, true)
    }

    /**
     * Generates an offer and rewrites it before sending. Bandwidth lines are set for the
     * resolution, "a=content:main" goes before the main video msid line and "a=content:slides"
     * before each "a=msid:-" line. Only the rewritten text is saved and sent, so the local
     * description later matches what the server received.
     */
    private fun createOffer(sdpMediaConstraints: MediaConstraints, resolution: Resolution, sendUpdate: Boolean) {
        peerConnection?.createOffer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(sessionDescription: SessionDescription?) {
                val sdpNew = sessionDescription?.let { mutateSdpToBandwidth(it, resolution) }
                sdpNew?.let {
                    // insertContentBefore treats its match as a regular expression and replaces
                    // every occurrence; both patterns here contain no special characters, so they
                    // match literally.
                    val insertContent = insertContentBefore(
                        insertContentBefore(
                            it.description,
                            "a=msid:main video",
                            "a=content:main"
                        ), "a=msid:-", "a=content:slides"
                    )
                    val newSDP = SessionDescription(it.type, insertContent)


                    saveIceCredentials(newSDP)
                    sendOffer(newSDP, resolution, sendUpdate)
                }
            }
        }, sdpMediaConstraints)
    }

    /**
     * Sends the offer and applies the result only after the server answers. The local description
     * is set first, then the answer, sized with the same bandwidth rule, becomes the remote
     * description, and the server gets an ack. Any failure reports reconnectCallFailed, even for
     * the first offer. isNegotiating stays true until one of the two callbacks runs.
     */
    private fun sendOffer(sdp: SessionDescription, resolution: Resolution, sendUpdate: Boolean) {
        Log.d(TAG, "sendOffer " + sdp.description)
        isNegotiating = true
        pexipApi.negotiateSdp(sdp.description, sendUpdate, object : PexipSetupCallback {
            override fun onSuccess(result: String?, sessionInfo: ConferenceSessionInfo?) {
                var answer = SessionDescription(SessionDescription.Type.ANSWER, result)
                answer = mutateSdpToBandwidth(answer, resolution)
                Log.d(TAG, "received offer " + answer.description)
                Log.d(TAG, "peerconnection setLocalDescription")
                peerConnection?.setLocalDescription(SimpleSdpObserver(), sdp)
                Log.d(TAG, "peerconnection setRemoteDescription")
                peerConnection?.setRemoteDescription(SimpleSdpObserver(), answer)
                pexipApi.ack()
                if (sendUpdate) {
                    callServiceCallBacks?.reconnectCallSuccess()
                }
                // Starting a new list after each successful negotiation drops stats gathered under
                // the previous offer.
                networkStats = ArrayList()
                isNegotiating = false
            }

            override fun onError(result: String?) {
                callServiceCallBacks?.reconnectCallFailed()
                isNegotiating = false
            }
        })
    }

    private fun sendNewIceCandidate(candidate: String, mid: String) {
        iceUFrag?.let {
            icePwd?.let { pwd ->
                pexipApi.newIceCandidate(candidate, mid, it, pwd)
            }
        }
    }

    /**
     * Returns the video track at the index in the latest remote stream, or null when remoteTracks
     * is null or too short. Indexes are expected to be zero or more.
     */
    fun getTrack(track: Int = REMOTE_VIDEO_TRACK): VideoTrack? {
        if (track < (remoteTracks?.size ?: 0)) {
            return remoteTracks?.get(track)
        }
        return null
    }

    /**
     * Streams with no video are ignored. Otherwise remoteTracks takes all of this stream's video
     * tracks and only the first one is drawn into remoteRenderer; errors while attaching are
     * printed, not thrown.
     */
    private fun gotRemoteStream(stream: MediaStream) {
        if (stream.videoTracks.size > 0) {
            Log.d(TAG, "Adding video track: $stream")
            val track = stream.videoTracks[0]
            remoteTracks = stream.videoTracks
            try {
                remoteRenderer.visibility = View.VISIBLE
                track.addSink(remoteRenderer)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun createVideoCapturer(): VideoCapturer? {
        return createCameraCapturer(VVCCameraEnumerator(applicationContext, false))
    }

    /**
     * Only disconnect and opening events are used, to keep cameraDisconnected current; all others
     * are ignored.
     */
    private val cameraEventHandler: CameraEventsHandler = object : CameraEventsHandler {
        override fun onCameraError(errorDescription: String) {
        }

        override fun onCameraDisconnected() {
            cameraDisconnected = true
        }

        override fun onCameraFreezed(errorDescription: String) {
        }

        override fun onCameraOpening(cameraName: String) {
            cameraDisconnected = false
        }

        override fun onFirstFrameAvailable() {
        }

        override fun onCameraClosed() {
        }
    }

    /**
     * Tries every front-facing camera first, then the rest, and returns the first capturer that
     * can be created. cameraInfo is rewritten on each attempt so error messages name the last
     * camera tried, or say none was captured.
     */
    private fun createCameraCapturer(enumerator: CameraEnumerator): VideoCapturer? {
        val deviceNames = enumerator.deviceNames

        // create front facing camera
        for (deviceName in deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                cameraInfo = "Camera Name: $deviceName; total cameras: ${deviceNames.size}"
                val videoCapturer : VideoCapturer? = enumerator.createCapturer(deviceName, cameraEventHandler)
                if (videoCapturer != null) {
                    return videoCapturer
                }
            }
        }

        //for devices which doesn't have front camera
        for (deviceName in deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                cameraInfo = "Camera Name: $deviceName; total cameras: ${deviceNames.size}"
                val videoCapturer : VideoCapturer? = enumerator.createCapturer(deviceName, cameraEventHandler)
                if (videoCapturer != null) {
                    return videoCapturer
                }
            }
        }
        cameraInfo = "Camera Name: not captured; total cameras: ${deviceNames.size}"
        return null
    }

    /**
     * Replaces all b=AS and b=TIAS lines with one pair after the first video m= line, where it is
     * directly followed by a c= line. Example: at 1280 by 720, 30 fps and coefficient 0.020 the
     * raw value is 552960, giving b=AS:617 (552960/1000+64, rounded) and b=TIAS:553024. With no
     * such match, the original description is returned with its old b= lines intact.
     */
    private fun mutateSdpToBandwidth(sdp: SessionDescription, resolution: Resolution): SessionDescription {
        val coefficient = when (resolution) {
            Resolution.P720,
            Resolution.P576,
            Resolution.P448,
                -> 0.020
            Resolution.P288 -> 0.015
            Resolution.P144,
            Resolution.QCIF,
                -> 0.010
        }

        val bandwidth = resolution.width * resolution.height * fps * coefficient
        val videoBandwidth = (bandwidth / 1000 + 64)
        val tias = bandwidth + 64

        var description = sdp.description.replace(Regex("b=AS:[0-9]*\\r\\n"), "")
        description = description.replace(Regex("b=TIAS:[0-9]*\\r\\n"), "")

        val match = Regex("m=video.*\\r\\nc=IN.*\\r\\n").find(description)

        match?.let {
            val replacement = "b=AS:${videoBandwidth.roundToInt()}\r\nb=TIAS:${tias.roundToInt()}\r\n"
            description = description.replaceRange(it.range.last + 1, it.range.last + 1, replacement)
            return SessionDescription(sdp.type, description)
        }

        return sdp
    }

    fun pexipSse(callback: PexipEventCallback) {
        pexipApi.getEventsFlow()
            .asLiveData(Dispatchers.IO)
            .observe(this) { event ->
                when (event.name) {
                    "participant_create" -> { callback.onParticipantCreate(event) }
                    "participant_delete" -> { callback.onParticipantDelete(event) }
                    "presentation_stop" -> { callback.onPresentationStop(event) }
                    "conference_status" -> { callback.onConferenceStatus(event) }
                    "conference_update" -> { callback.onConferenceUpdate(event) }
                    "participant_sync_end" -> { callback.onParticipantSyncEnd(event) }
                    "participant_update" -> { callback.onParticipantUpdate(event) }
                    "presentation_frame" -> { callback.onPresentationFrame(event) }
                    "presentation_start" -> { callback.onPresentationStart(event) }
                    "layout" -> { callback.onLayout(event) }
                    "live_captions" -> { callback.onLiveCaptions(event) }
                    "participant_sync_begin" -> { callback.onParticipantSyncBegin(event) }
                    "refer" -> { callback.onRefer(event) }
                    "stage" -> { callback.onStage(event) }
                    "call_disconnected" -> { callback.onCallDisconnected(event) }
                    "disconnect" -> { callback.onDisconnect(event) }
                    "message_received" -> { callback.onMessage(event) }
                    else -> {}
                }
            }
    }

    /**
     * The replacement is a regex replacement string, so a "$" or backslash in content or match
     * would be read as a group reference or escape.
     */
    private fun insertContentBefore(sdp: String, match: String, content: String): String {
        val reg = Regex(match)
        return reg.replace(
            sdp,
            "${content}\r\n$match"
        )
    }

    /**
     * Gives true only when the peer connection has at least one sender and the local video track
     * exists and is enabled; which sender it is does not matter.
     */
    private fun videoEnable(): Boolean {
        val senders = peerConnection?.senders
        senders?.forEach {
            localVideoTrack?.let { _ ->
                if (localVideoTrack!!.enabled()) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * type is compared case-insensitively with each sender's track kind, such as "audio" or
     * "video". Matching tracks are disabled when muted, and senders with no track are skipped.
     */
    fun muteAudioOrVideo(type: String, muted: Boolean) {
        val senders = peerConnection?.senders
        senders?.forEach {
            if (it.track()?.kind().equals(type, ignoreCase = true)) {
                it.track()?.setEnabled(!muted)
            }
        }
    }

    /**
     * Blur caps capture at the blur maximum and lowers the camera format only if the current
     * resolution is higher. Turning blur off restores the normal cap and, if currentResolution is
     * above the blur cap, captures at currentResolution again. Offers are not renegotiated here.
     */
    fun blurBackground(bgBlured: Boolean) {
        if (bgBlured) {
            maxResolution = maxResolutionOnBlur
            if (currentResolution > maxResolution) {
                changeCaptureResolution(maxResolutionOnBlur)
            }
        } else {
            maxResolution = Resolution.P720
            if (currentResolution > maxResolutionOnBlur) {
                changeCaptureResolution(currentResolution)
            }
        }
        segmentationProcessor.setBgBlured(bgBlured)
    }

    private fun getCameraManager() = getSystemService(CAMERA_SERVICE) as CameraManager
    private fun getCameraIds() = getCameraManager().cameraIdList

    /**
     * Picks the first Camera2 id whose lens faces the requested way and switches the capturer to
     * it without waiting for a result. Returns false when there is no capturer or no matching
     * lens.
     */
    fun switchCamera(useFrontCamera: Boolean): Boolean {
        videoCapturer?.let {
            it as CameraVideoCapturer
            getCameraIds().forEach { id ->
                val lensFacing = getCameraManager().getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)
                if (useFrontCamera && lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                    it.switchCamera(null, id)
                    return true
                }
                if (!useFrontCamera && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                    it.switchCamera(null, id)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Reapplies currentResolution after the switch, since the newly chosen camera may otherwise
     * capture in another format.
     */
    fun connectCamera(frontCamera: Boolean) {
        switchCamera(frontCamera)
        changeCaptureResolution(currentResolution)
    }

    /**
     * Errors from the capturer are logged and swallowed, so callers cannot tell whether the new
     * format took effect.
     */
    private fun changeCaptureResolution(resolution: Resolution) {
        videoCapturer?.let {
            try {
                it.changeCaptureFormat(resolution.width, resolution.height, fps.toInt())
            } catch (e: Exception) {
                Log.e(TAG, "Error when change capture resolution: ${e.message}")
            }
        }
    }

    /**
     * Requires a running VVCCamera1Capturer: before camera setup or after end() the cast throws.
     */
    fun turnOnFlashlight(on: Boolean): Boolean {
        return (videoCapturer as VVCCamera1Capturer).turnOnFlashlight(on)
    }

    /**
     * These host and participant methods forward straight to pexipApi with no local state change;
     * results arrive only through the given callback or lambda.
     */
    fun hostLockConference(locked: Boolean, isSuccessful: (Boolean) -> Unit) {

        if (locked) pexipApi.hostConferenceManagement("lock", isSuccessful)
        else pexipApi.hostConferenceManagement("unlock", isSuccessful)
    }

    fun hostDisconnectAll(isSuccessful: (Boolean) -> Unit) {
        pexipApi.hostConferenceManagement("disconnect", isSuccessful)
    }

    fun hostMuteAll(allMuted: Boolean, isSuccessful: (Boolean) -> Unit) {
        if (allMuted) pexipApi.hostConferenceManagement("muteguests", isSuccessful)
        else pexipApi.hostConferenceManagement("unmuteguests", isSuccessful)
    }

    fun sendMessage(message: String, isSuccessful: (Boolean) -> Unit) {
        pexipApi.sendMessage(message, isSuccessful)
    }

    fun hostMuteParticipant(uuid: String, mute: Boolean, isSuccessful: (Boolean) -> Unit) {
        pexipApi.muteParticipant(uuid, mute, isSuccessful)
    }

    fun getPresentationFrame(eventId: String, callback: PresentationCallback) {
        pexipApi.presentationFrame(eventId, callback)
    }

    fun hostDisconnectParticipant(uuid: String, isSuccessful: (Boolean) -> Unit) {
        pexipApi.disconnectParticipant(uuid, isSuccessful)
    }

    fun hostTransferParticipant(
        uuid: String,
        targetRole: String,
        targetConference: String,
        targetPin: String,
        callback: TransferCallback,
    ) {
        pexipApi.transferParticipant(uuid, targetRole, targetConference, targetPin, callback)
    }

    fun hostRenameParticipant(uuid: String, targetName: String, callback: ParticipantEventCallback) {
        pexipApi.renameParticiopant(uuid, targetName, callback)
    }

    fun hostDisplayParticipantNames(shouldDisplay: Boolean, isSuccessful: (Boolean) -> Unit) {
        pexipApi.displayParticipantnames(shouldDisplay, isSuccessful)
    }

    /**
     * Needs conferenceVideoProcessor, which exists only after camera setup in start(); earlier it
     * throws.
     */
    fun setViewToDraw(view: View?) {
        conferenceVideoProcessor.setViewToDraw(view)
    }

    fun hostTransformLayout(layout: String, isSuccessful: (Boolean) -> Unit) {
        pexipApi.transformLayout(layout, isSuccessful)
    }

    fun buzz(uuid: String, raiseHand: Boolean, isSuccessful: (Boolean) -> Unit) {
        pexipApi.participantBuzz(uuid, raiseHand, isSuccessful)
    }

    fun hostChangeParticipantOverlayText(uuid: String, text: String) {
        pexipApi.participantOverlayText(uuid, text)
    }

    fun hostClearAllBuzz(isSuccessful: (Boolean) -> Unit) {
        pexipApi.hostConferenceManagement("clearallbuzz", isSuccessful)
    }

    fun spotlight(uuid: String, on: Boolean, isSuccessful: (Boolean) -> Unit) {
        pexipApi.spotlightParticipant(uuid, on, isSuccessful)
    }

    fun unlockParticipant(uuid: String) {
        pexipApi.unlockParticipant(uuid)
    }

    fun showLiveCaptions(uuid: String) {
        pexipApi.showLiveCaptions(uuid)
    }

    fun hideLiveCaptions(uuid: String) {
        pexipApi.hideLiveCaptions(uuid)
    }

    fun conferenceStatus(completion: (Boolean) -> Unit) {
        pexipApi.conferenceStatus(completion)
    }

    /**
     * Suspends until pexipApi finishes, so it must be called from a coroutine.
     */
    suspend fun stopPresentation(uuid: String): Boolean {
        return pexipApi.stopPresentation(uuid)
    }

    /**
     * Dials a new participant through the server with the given role and destination; progress is
     * reported through the callback.
     */
    fun hostInviteViaSIP(role: String, destination: String, callback: PexipDialCallback) {
        pexipApi.dialParticipant(role, destination, callback)
    }


}
