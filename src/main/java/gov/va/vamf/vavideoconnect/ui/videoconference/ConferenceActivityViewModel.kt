/*
 * Keeps the state of one video conference screen and talks to the VSIS service on its behalf.
 * Feature flags and intervals are loaded once from the config service, keyed by the conference
 * name. Guest and host records are saved with retry loops that launch themselves again every 5
 * seconds. Silent signals are polled as a flow while a connection check holds, and a heartbeat
 * reschedules itself on a main-looper Handler. myUUID, set by savePatientInfo, feeds the
 * heartbeat, address lookup and delete calls. Every request identity is built by
 * conferenceSessionInfo from the current PexipApi.Conference values plus pin.
 */
package gov.va.vamf.vavideoconnect.ui.videoconference

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.volley.RequestQueue
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import gov.va.vamf.vavideoconnect.BuildConfig
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.data.model.Address
import gov.va.vamf.vavideoconnect.data.model.CloseCaptionTimes
import gov.va.vamf.vavideoconnect.data.model.ConferenceSessionInfo
import gov.va.vamf.vavideoconnect.data.model.PatientInfo
import gov.va.vamf.vavideoconnect.data.model.SilentSignal
import gov.va.vamf.vavideoconnect.pulse.PulseDelegate
import gov.va.vamf.vavideoconnect.services.api.vsis.VsisService
import gov.va.vamf.vavideoconnect.services.api.vsis.response.WaitingRoomMessage
import gov.va.vamf.vavideoconnect.services.config.ConfigService
import gov.va.vamf.vavideoconnect.services.retrofit.vsis.VsisConnection
import gov.va.vamf.vavideoconnect.services.videoconference.CCHistoryAdapter
import gov.va.vamf.vavideoconnect.services.videoconference.CCMessage
import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import gov.va.vamf.vavideoconnect.services.videoconference.ChatMessage
import gov.va.vamf.vavideoconnect.services.videoconference.PexipApi
import gov.va.vamf.vavideoconnect.services.videoconference.Role
import gov.va.vamf.vavideoconnect.services.videoconference.participant.ParticipantManager
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.BloodPressureController
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.Peripheral
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.PulseOximeterController
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.ScaleController
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.ThermometerController
import gov.va.vamf.vavideoconnect.utils.ActivityThrottle
import gov.va.vamf.vavideoconnect.utils.SilentSignalHost
import gov.va.vamf.vavideoconnect.utils.SingleLiveEvent
import gov.va.vamf.vavideoconnect.utils.ViewScale
import gov.va.vamf.vavideoconnect.utils.undiacritics
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import timber.log.Timber

@HiltViewModel
class ConferenceActivityViewModel @Inject constructor(@ApplicationContext val context: Context) : ViewModel() {

    /**
     * Hilt fills these fields after the constructor runs, so no property initializer may use them.
     * Only context is available that early, which is why ecrcNumber's initializer can read a
     * string resource.
     */
    @Inject
    lateinit var vsisService: VsisService

    @Inject
    lateinit var configService: ConfigService

    @Inject
    lateinit var requestQueue: RequestQueue

    @Inject
    lateinit var pulse: PulseDelegate

    @Inject
    lateinit var participantManager: ParticipantManager

    /**
     * Used as the key when feature flags are looked up in loadConsulVars.
     */
    var conference: String = ""
    /**
     * Sent in every request built by conferenceSessionInfo, but not in the one retrievePatientInfo
     * builds.
     */
    var pin: String = ""
    var appointmentId: String? = null
    var displayName: String = ""
    var isHost = false
    var isStarted = false
    var reconnecting = false
    var conferenceLocked = false
    var guestsMuted = false
    var chatMessages: MutableList<ChatMessage> = ArrayList()
    var ccHistory: MutableList<CCMessage> = ArrayList()
    var ccFontSize = CCHistoryAdapter.FontSize.SMALL
    var finalCaptions: StringBuilder = StringBuilder()
    val missedChats: MutableLiveData<Int> by lazy { MutableLiveData<Int>(0) }
    val handRaisedLiveFlag: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>(false) }
    var participantsWithHandRaised: MutableSet<String> = mutableSetOf()
    var orientationUpdating = false
    var isWaitingToPresent = false
    var isPresenting = false
    var isPresentationViewSwapped = false
    var isSilentSignalActive = false
    var isPresentationHd = true

    var stopShareBtnTopMargin = 0
    var stopShareBtnRightMargin = 0
    var stopShareBtnPadding = 0

    var bgBlured = false
    var micMuted = false
    var videoMuted = false
    var selfViewHidden = false
    var useFrontCamera = true
    var handRaised = false
    var sidePanelOpen = false
    var inLandscape = false

    var sidePanelDraggableYDelta = 0

    var hasNewDirectChatMessage = false

    var hasNewGroupChatMessage = false

    /**
     * Set by savePatientInfo. While it is null, sendHeartbeat sends nothing, and
     * deletePatientInfo(after) reports an error instead of calling the service.
     * retrievePatientInfo sends an empty id in that case.
     */
    var myUUID : String? = null

    var peripheralsMinimized = false
    var peripherals = ArrayList<Peripheral>()
    var pulseOxController: PulseOximeterController? = null
    var thermometerController: ThermometerController? = null
    var scaleController: ScaleController? = null
    var bloodPressureController: BloodPressureController? = null
    var ekoConnected = false
    var liveStreamStarted = false
    var flashlightOn = false

    /**
     * Gets true three seconds after startInActivityTimer, and false whenever stopInActivityTimer
     * runs.
     */
    private var _inActiveLiveData = SingleLiveEvent<Boolean>()
    private var timer: Job? = null

    // config vars
    var signalInterval: Long = BuildConfig.SILENT_SIGNAL_PULL_PERIOD
    var audioDialInEnabled: Boolean = true
    var signalEnabled: Boolean = false
    var inviteParticipantEnabled: Boolean = true
    var directChatEnabled: Boolean = false
    var versionAwarenessEnabled: Boolean = true
    var ecrcNumber : String = context.getString(R.string.ecrc_default_number)
    /**
     * Holds 25000 ms until loadConsulVars replaces it. After loading, the fallback is
     * BuildConfig.HEARTBEAT_INTERVAL, not this literal.
     */
    var heartbeatInterval: Long = 25000L

    var isGuestSignalSent = false
    var isAccessibilityEnabled = false
    var isDocked = false
    var isLiveCaptionsAvailable = false
    var isLiveCaptionsEnabled = false
    var isCCHistoryVisible = false
    var pullSilentSignalStarted = false
    var closedCaptionsThrottle: ActivityThrottle? = null

    /**
     * Every read calls configService again with the three fixed numbers; nothing is cached here.
     */
    val closedCaptionsConsul: CloseCaptionTimes
        get() = configService.getCloseCaptionData(
            750,
            1500,
            2000
        )
    var currentCaptions = ""
    var isTransferring = false
    var isAdmitAllActive = false

    val viewScale: MutableLiveData<ViewScale> by lazy {
        MutableLiveData<ViewScale>(ViewScale.viewScaleInPortrait)
    }

    /**
     * Runs only until consulVarLoaded is set. The callback sets it on success and on failure
     * alike, so any later call does nothing. On success each flag is read with its own default,
     * and done runs after all values are stored. On failure configService.reset() runs and done is
     * never called.
     */
    fun loadConsulVars(host: String, done: () -> Unit = {}) {
        Log.d("ConferenceActivityViewModel", "load consul vars")
        if (!consulVarLoaded) {
            viewModelScope.launch(Dispatchers.IO) {
                configService.getConsulVars(requestQueue, host) {
                    consulVarLoaded = true
                    if (it) {
                        audioDialInEnabled = configService.isFeatureFlagEnabled(
                            context.getString(R.string.audio_dialin_enabled_key),
                            conference,
                            true
                        )
                        signalEnabled = configService.isFeatureFlagEnabled(
                            context.getString(R.string.signal_enabled_key),
                            conference,
                            false
                        )
                        inviteParticipantEnabled = configService.isFeatureFlagEnabled(
                            context.getString(R.string.invite_participant_enabled_key),
                            conference,
                            true
                        )
                        directChatEnabled = configService.isFeatureFlagEnabled(
                            context.getString(R.string.direct_chat_enabled_key),
                            conference,
                            false
                        )
                        versionAwarenessEnabled = configService.isFeatureFlagEnabled(
                            context.getString(R.string.version_awareness_enabled_key),
                            conference,
                            true
                        )
                        signalInterval = configService.getLongValue(
                            context.getString(R.string.signal_pull_interval_key),
                            BuildConfig.SILENT_SIGNAL_PULL_PERIOD
                        )
                        ecrcNumber = configService.getStringValue(
                            context.getString(R.string.ecrc_number_key),
                            context.getString(R.string.ecrc_default_number)
                        )
                        heartbeatInterval = configService.getLongValue(
                            context.getString(R.string.heartbeat_interval_key),
                            BuildConfig.HEARTBEAT_INTERVAL.toLong()
                        )
                        done()
                    } else configService.reset()
                }
            }
        }
    }

    private var consulVarLoaded: Boolean = false

    fun setVsisUrl(url: String): VsisConnection {
        return vsisService.setConnectionUrl(url)
    }
    /**
     * Every address part has its diacritics stripped, and a missing part becomes an empty string.
     * For example, a null additionalDetail is sent as "". myUUID is stored first, so the heartbeat
     * and delete calls can use it.
     */
    fun savePatientInfo(sessionInfo: ConferenceSessionInfo,
                        patientInfo: PatientInfo,
                        completion: ()->Unit) {
        myUUID = sessionInfo.participantSessionId
        val houseNumber = patientInfo.houseNumber?.let { it.undiacritics() } ?: ""
        val streetName = patientInfo.streetName?.let { it.undiacritics() } ?: ""
        val additionalDetails = patientInfo.additionalDetail?.let { it.undiacritics() } ?: ""
        val city = patientInfo.city?.let { it.undiacritics() } ?: ""
        val state = patientInfo.state?.let { it.undiacritics() } ?: ""
        val zipCode = patientInfo.zipCode?.let { it.undiacritics() } ?: ""
        val country = patientInfo.country?.let { it.undiacritics() } ?: ""

        val address = Address(houseNumber,
            streetName,
            additionalDetails,
            city,
            state,
            zipCode,
            country)
        viewModelScope.launch(Dispatchers.Main) {
            // Saves the address and the guest session; completion runs once both are saved, and a
            // failed save is tried again.
            savePatientInfoAsync(sessionInfo, patientInfo, address, completion)
        }
    }

    /**
     * Calls completion only after a successful response. A failed response or an exception waits 5
     * s and calls this method again, which launches a fresh coroutine, with no limit on attempts.
     */
    fun saveVeteran(sessionInfo: ConferenceSessionInfo,
                        completion: ()->Unit) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                val result = vsisService.saveVeteran(sessionInfo, sessionInfo.participantSessionId)
                Timber.tag(TAG).d("saveVeteran() - response: $result")
                if (result.isSuccessful) {
                    completion()
                } else {
                    delay(5000)
                    saveVeteran(sessionInfo, completion)
                }

            } catch (e: Exception) {
                Log.e(TAG, e.stackTraceToString())
                delay(5000)
                saveVeteran(sessionInfo, completion)
            }
        }
    }

    /**
     * Retries only server errors and exceptions. A client error ends the attempt without calling
     * completion. For example, 404 stops at once, while 503 tries again after 5 s.
     */
    fun saveHost(sessionInfo: ConferenceSessionInfo, completion: ()->Unit) {
        viewModelScope.launch(Dispatchers.Main) {
            try {
                val result = vsisService.saveHostSession(sessionInfo)
                Timber.tag(TAG).d("saveHost() - response: $result")
                if (result.isSuccessful) {
                    completion()
                } else if (result.code() < 500) {
                    return@launch
                }
                else {
                    delay(5000)
                    saveHost(sessionInfo, completion)
                }

            } catch (e: Exception) {
                Timber.tag(TAG).e(e.stackTraceToString())
                delay(5000)
                saveHost(sessionInfo, completion)
            }
        }
    }

    /**
     * With no stored participant id, after gets an explanatory message and no request is made.
     */
    fun deletePatientInfo(after: (String)->Unit) {
        myUUID?.let {
            deletePatientInfo(it, after)
        } ?: run {
            after("patient uuid is null")
        }
    }

    /**
     * Identifies the host by CallService.participantUuid rather than myUUID. ok is false only when
     * the call throws. The response status is not checked, and after runs in finally in both
     * cases.
     */
    fun deleteHostSession(after: (Boolean)->Unit) {
        viewModelScope.launch(Dispatchers.Main) {
            var ok = true
            try {
                vsisService.hostDisconnectEvent(conferenceSessionInfo(CallService.participantUuid))
            } catch (e: Exception) {
                Timber.tag(TAG).e(e.stackTraceToString())
                ok = false
            } finally {
                after(ok)
            }
        }
    }

    /**
     * Suspends for at most about 5 s. A timeout, an exception, a failed response or an empty body
     * all give a PatientInfo whose fields are all null.
     */
    suspend fun retrievePatientInfo() : PatientInfo {
        // Unlike conferenceSessionInfo(), this omits the pin; the participant id names the address.
        val info = ConferenceSessionInfo(
            PexipApi.Conference.sessionToken,
            PexipApi.Conference.conferenceName,
            "https://" + PexipApi.Conference.referer, participantSessionId = myUUID ?: "")
        // The lookup runs on the IO dispatcher, and await suspends the caller until it finishes.
        // withTimeout's TimeoutCancellationException is an Exception, so the catch turns a timeout
        // into a null address.
        val address: Address? = viewModelScope.async(Dispatchers.IO) {
            var fetched: Address? = null
            try {
                withTimeout(5000) {
                    val response = vsisService.retrievePatientInfo(info)
                    if (response.isSuccessful) {
                        fetched = response.body()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.stackTraceToString())
            }
            fetched
        }.await()

        return PatientInfo(
            address?.houseNumber,
            address?.streetName,
            address?.additionalDetails,
            address?.city,
            address?.state,
            address?.zipCode,
            address?.country
        )
    }

    /**
     * A cold flow: nothing is requested until it is collected. isConnected is checked before each
     * request, so the loop ends at the first false. A failed request emits null and the flow keeps
     * going. The default period is the build constant, not signalInterval.
     */
    fun pullSilentSignals(uuid: String, period: Long = BuildConfig.SILENT_SIGNAL_PULL_PERIOD, isConnected: ()->Boolean) : Flow<List<SilentSignal>?>  = flow {
        // poll while the call is connected
        while (isConnected()) {
            emit(retrieveSilentSignals(uuid))
            delay(period)
        }
    }

    /**
     * The first try covers the network call and the second covers reading the response. Each
     * failure returns null, as do a failed status and a null body.
     */
    suspend fun retrieveSilentSignals(uuid: String) : List<SilentSignal>? {
        val result =  try {
            vsisService.retrieveSilentSignals(conferenceSessionInfo(uuid))
        }catch (e: Exception) {
            Log.e(TAG, "retrieve silent signal error: ${e.stackTraceToString()}")
            return null
        }
        return try {
            if (result.isSuccessful) {
                Log.d(TAG, "retrieve silent signal successful: ${result.body()}")
                result.body()?.signals
            } else {
                Log.d(TAG, "retrieve silent signal fails: ${result.body()}")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "retrieve silent signal error: ${e.stackTraceToString()}")
            return null
        }
    }

    /**
     * The status callback runs on the IO dispatcher, so callers that touch views must switch
     * threads themselves.
     */
    fun guestSendSilentSignal(uuid: String, signal: Boolean, status: (Boolean) -> (Unit) = {}) {
        viewModelScope.launch (Dispatchers.IO) {
            try {
                val result = vsisService.sendSilentSignal(conferenceSessionInfo(uuid), SilentSignal(uuid, signal))
                status(result.isSuccessful)
            } catch (e: Exception) {
                Log.e(TAG, e.stackTraceToString())
                status(false)
            }
        }
    }

    /**
     * after runs once per call. It gets either the response text or, if the call threw, the stack
     * trace.
     */
    private fun deletePatientInfo(uuid: String, after: (String) -> Unit) {
        viewModelScope.launch(Dispatchers.Main) {
            var message = ""
            val job = async {
                message = try {
                    val result = vsisService.deletePatientInfo(conferenceSessionInfo(uuid))
                    "deletePatientInfo() - response: $result"
                } catch (e: Exception) {
                    e.stackTraceToString()
                }
                after(message)
            }
            job.await()
        }
    }

    /**
     * after runs once for each guest, plus once more with the summary. The summary call happens
     * right away, while the per-guest deletes only launch coroutines, so it can arrive before
     * their results. With two guests, after gets three calls.
     */
    fun deleteAllParticipants(after: (String) -> Unit) {
        for (participant in participantManager) {
            if (participant.isGuest)
                deletePatientInfo(participant.uuid, after)
        }
        after("All participants deleted")
    }

    /**
     * Each call stores a new Job in timer. Only the Job stored last can be cancelled by
     * stopInActivityTimer.
     */
    fun startInActivityTimer() {
        timer = viewModelScope.launch {
            // report inactivity after 3 seconds without activity
            delay(3000)
            _inActiveLiveData.postValue(true)
        }
    }

    /**
     * With ok false the three-second countdown starts again. Observers still see false first,
     * since true is only posted after the delay. With ok true the timer stays stopped.
     */
    fun stopInActivityTimer(ok: Boolean) {
        timer?.cancel()
        if (!ok) startInActivityTimer()
        _inActiveLiveData.postValue(false)
    }

    fun inActiveLiveData(): LiveData<Boolean> {
        return _inActiveLiveData
    }

    // Below is for polling messages from VSIS
    companion object {
        const val TAG = "ConferenceActivityViewModel"
    }

    /**
     * Starts as an empty list. waitingRoomMessages below is the internal copy kept beside it.
     */
    val messages: MutableLiveData<List<WaitingRoomMessage>> by lazy {
        MutableLiveData<List<WaitingRoomMessage>>(ArrayList<WaitingRoomMessage>())
    }
    internal var waitingRoomMessages: List<WaitingRoomMessage> = ArrayList()

    /**
     * Created on first use, so calling stopPolling first builds a poller only to close it.
     */
    internal val poller : VideoConferenceMessagePoller by lazy {
        VideoConferenceMessagePoller(vsisService, Dispatchers.IO)
    }

    val silentSignalHost = SilentSignalHost(emptyList())

    /**
     * Reads the PexipApi.Conference values at call time, so every request carries the current
     * token, name and referer. The uuid defaults to an empty string.
     */
    internal fun conferenceSessionInfo(uuid: String = ""): ConferenceSessionInfo {
        return ConferenceSessionInfo(
            PexipApi.Conference.sessionToken,
            PexipApi.Conference.conferenceName,
            "https://" + PexipApi.Conference.referer,
            pin,
            uuid
        )
    }

    /**
     * Waiting-room polling also runs at signalInterval. Collection is tied to viewModelScope and
     * ends when the view model is cleared.
     */
    fun startPolling() {
        viewModelScope.launch {
            // Every call launches another collector on the same poller.
            poller.poll(signalInterval).collect(PollingCollector(this@ConferenceActivityViewModel))
        }
    }

    fun stopPolling() {
        poller.close()
    }

    private var heartbeatHandler: Handler? = null

    /**
     * A fresh Handler on the main looper enables sendHeartbeat, and the first heartbeat is sent at
     * once.
     */
    fun startHeartbeat() {
        heartbeatHandler = Handler(Looper.getMainLooper())
        sendHeartbeat()
    }

    private var nextHeartbeatDelay: Long = 0
    /**
     * Does nothing unless startHeartbeat has set a handler. Removing pending callbacks first
     * leaves at most one scheduled heartbeat from this handler. The request itself runs on IO, and
     * the next call is posted back to the main looper.
     */
    fun sendHeartbeat() {
        heartbeatHandler?.let { handler ->
            handler.removeCallbacksAndMessages(null)
            viewModelScope.launch(Dispatchers.IO) {
                // Without a participant id nothing is rescheduled, so heartbeats stop until
                // sendHeartbeat is called again.
                val uuid = myUUID ?: return@launch
                val participantType = if (isHost)
                    Role.HOST.vsisText
                else
                    Role.GUEST.vsisText
                // Hosts send null for the waiting-room flag. A guest reports true until isStarted
                // is set.
                val isInWaitingRoom = if (isHost)
                    null
                else
                    !isStarted

                // The wait is the configured interval after a 2xx response, and 5000 ms after any
                // other status or an exception. With the 25000 ms default, a 503 gives a retry in
                // 5 s, then 25 s again after a success.
                var nextHeartbeatDelay = heartbeatInterval
                try {
                    val result = vsisService.sendHeartbeat(
                        conferenceSessionInfo(uuid),
                        participantType,
                        isInWaitingRoom
                    )
                    if (result.code() in 200..299) {
                        Timber.tag(ConferenceActivityViewModel.TAG)
                            .i("Successfully sent $participantType heartbeat")
                    } else {
                        Timber.tag(ConferenceActivityViewModel.TAG)
                            .i("Unable to send $participantType heartbeat. Error code: ${result.code()}")
                        nextHeartbeatDelay = 5000
                    }
                } catch (e: Exception) {
                    Timber.tag(ConferenceActivityViewModel.TAG)
                        .i("Unable to send $participantType heartbeat. Exception: ${e.message}")
                    nextHeartbeatDelay = 5000
                }
                // The handler field is read again here, so a stopHeartbeat during the request
                // leaves it null and no further heartbeat is scheduled.
                heartbeatHandler?.postDelayed({
                    sendHeartbeat()
                }, nextHeartbeatDelay)
            }
        }
    }

    /**
     * Clears pending heartbeats and drops the handler. An in-flight request then finds no handler
     * and does not reschedule.
     */
    fun stopHeartbeat() {
        heartbeatHandler?.removeCallbacksAndMessages(null)
        heartbeatHandler = null
    }
}
