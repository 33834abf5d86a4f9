/*
 * Works out which app and version each call participant is running by looking up their VSIS
 * sessions, then uses VersionMappingService to list the features each one is missing. setCallbacks
 * hooks participant add and delete events into a join-ordered queue. When the current user's own
 * add arrives, a host runs checkAllVersions, which fetches every host and guest session at once
 * and starts a retry poll for each user still PENDING. Participants who join later go through
 * checkUser and userFlow. Each result is written back to ParticipantManager and signalled through
 * the LiveData fields. The conference, pin and isHost fields must be set before participants
 * arrive, because every request and gate reads them.
 */
package gov.va.vamf.vavideoconnect.ui.versionawareness

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import gov.va.vamf.vavideoconnect.services.api.vsis.VsisService
import gov.va.vamf.vavideoconnect.services.config.AppName
import gov.va.vamf.vavideoconnect.services.config.ConfigService
import gov.va.vamf.vavideoconnect.services.config.VersionMappingService
import gov.va.vamf.vavideoconnect.services.retrofit.vsis.VersionAwarenessUser
import gov.va.vamf.vavideoconnect.services.retrofit.vsis.VsisHostSession
import gov.va.vamf.vavideoconnect.services.retrofit.vsis.VsisServiceResult
import gov.va.vamf.vavideoconnect.services.retrofit.vsis.VsisSessionVersion
import gov.va.vamf.vavideoconnect.services.videoconference.CallService
import gov.va.vamf.vavideoconnect.services.videoconference.PexipApi
import gov.va.vamf.vavideoconnect.services.videoconference.participant.ParticipantCrudCallbacks
import gov.va.vamf.vavideoconnect.services.videoconference.participant.ParticipantManager
import gov.va.vamf.vavideoconnect.services.videoconference.participant.VirtualCareParticipant
import gov.va.vamf.vavideoconnect.utils.SingleLiveEvent

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

import retrofit2.Response

/**
 * Tracks the app name, app version and missing features of the call participants
 */

@HiltViewModel
class VersionAwarenessViewModel @Inject constructor(var participantManager: ParticipantManager) : ViewModel() {

  companion object {
    /**
     * Milliseconds between session polls. retry waits this long before each of its up to 5
     * attempts, so it reaches UNKNOWN after about 25000 ms. userFlow waits this long after each
     * failed attempt.
     */
    private const val POLLING_INTERVAL = 5000L
    const val TAG = "VersionAwarenessViewModel"
  }

  /**
   * Only ever posted as an empty list here, so observers treat it as a refresh signal rather than
   * as data.
   */
  val results: MutableLiveData<List<VersionAwarenessUser>> by lazy { MutableLiveData(null) }
  /**
   * Carries the uuid of a user who left, or whose retried lookup found a version with no missing
   * features.
   */
  val liveRemove: MutableLiveData<String> by lazy { MutableLiveData("") }
  /**
   * Single-delivery event for a retried user who is still pending or out of date once the first
   * check has passed.
   */
  val liveUpdate: SingleLiveEvent<VersionAwarenessUser> by lazy { SingleLiveEvent() }

  val roleChangedToHost: MutableLiveData<Boolean> by lazy { MutableLiveData(false) }

  @Inject
  lateinit var service: VsisService

  @Inject
  lateinit var config: ConfigService

  /**
   * While true, launchRetry posts a refresh for still-outdated users instead of a liveUpdate
   * event.
   */
  var isFirstCheck = true
  /**
   * Sent with the individual session lookups and getAllGuests; getAllHosts uses PexipApi's
   * conference name instead.
   */
  var conference = ""
  var pin = ""
  /**
   * Decides whether checkAllVersions runs at all and which participants onAdd queues.
   */
  var isHost = false
  /**
   * Recomputed by updateOutOfDateUser from the whole queue after every single-user check.
   */
  var hasOutOfDateUser = false
  var isModalShown = false
  /**
   * Users in join order. onAdd appends, onDelete removes by uuid, and syncQueuedUser copies check
   * results into the entries.
   */
  private val queue = mutableListOf<VersionAwarenessUser>()

  /**
   * The cast depends on user.isHost, so a session whose type does not match the user's role throws
   * ClassCastException. The user is mutated in place.
   */
  private fun assignSessionData(user: VersionAwarenessUser, session: Any?) {
    if (user.isHost) {
      with(session as VsisHostSession) {
        user.appName = AppName.Companion.valueOf(session.appName)
        user.appVersion = session.appVersion
      }
    } else {
      with(session as VsisServiceResult) {
        user.appName = AppName.Companion.valueOf(session.appName)
        user.appVersion = session.appVersion
      }
    }
  }

  /**
   * Loads the version mapping on first use, stores the missing features on the user, and reports
   * true when features are missing or the app is still PENDING.
   */
  private fun checkOutOfDateUser(user: VersionAwarenessUser): Boolean {
    val appName = user.appName ?: AppName.PENDING
    val appVersion = user.appVersion ?: ""

    if (!VersionMappingService.instance.isReady) {
      val featureVersion = config.getFeatureVersion()
      VersionMappingService.instance.load(featureVersion)
    }

    val missingFeatures = VersionMappingService.instance.check(appName, appVersion)
    user.missingFeatures = missingFeatures

    return missingFeatures.isNotEmpty() || appName == AppName.PENDING
  }

  /**
   * Users built by responseAsUser are new objects, so syncQueuedUser is needed to carry results
   * into the queue. For example, a queue of [A PENDING, B with nothing missing] gives true; an
   * empty feature version from config gives false whatever the queue holds.
   */
  private fun updateOutOfDateUser(user: VersionAwarenessUser) {
    val featureVersion = config.getFeatureVersion()

    checkOutOfDateUser(user)
    syncQueuedUser(user)
    hasOutOfDateUser = if (featureVersion.isNotEmpty()) {
      queue.any {
        (it.appName == AppName.PENDING) || !(it.missingFeatures.isNullOrEmpty())
      }
    } else {
      false
    }
  }

  private fun syncQueuedUser(user: VersionAwarenessUser) {
    queue.find { it.uuid == user.uuid }?.let {
      it.appName = user.appName
      it.appVersion = user.appVersion
      it.missingFeatures = user.missingFeatures
    }
  }

  /**
   * Runs in viewModelScope, so polling stops when the ViewModel is cleared. A version with nothing
   * missing counts as settled and is removed; anything else becomes a refresh or an update event.
   */
  private fun launchRetry(user: VersionAwarenessUser) {
    viewModelScope.launch {
      retry(user).collect {
        participantManager.updateVersionAwareness(it.uuid, it)

        if (!it.appVersion.isNullOrEmpty() && it.missingFeatures.isNullOrEmpty()) {
          liveRemove.postValue(it.uuid)
        } else if (isFirstCheck) {
          results.postValue(listOf())
        } else {
          liveUpdate.postValue(it)
        }
      }
    }
  }

  // If the user's session can't be fetched after 5 attempts, emit the user with AppName.UNKNOWN at the end of the flow
  private fun retry(user: VersionAwarenessUser): Flow<VersionAwarenessUser> = flow {
    // Every attempt is preceded by the delay, and only failures increase retryCount. For example,
    // five failures in a row end the loop with isDone false.
    var retryCount = 0
    var isDone = false

    do {
      delay(POLLING_INTERVAL)
      getSession(user) {
        if (!it) {
          retryCount++
        } else {
          emit(user)
          isDone = true
        }
      }
    } while (!isDone && retryCount < 5)

    // Returning here stops the UNKNOWN emission after a success, so the flow always emits exactly
    // once.
    if (isDone) {
      return@flow
    } else {
      // Only the name is replaced; any version already on the user is kept.
      user.appName = AppName.UNKNOWN
      updateOutOfDateUser(user)
      emit(user)
    }

  }

  /**
   * Chooses the host or guest endpoint by role. A lookup succeeds only when the HTTP status is a
   * success and the body is non-null. On success the user is filled in and recomputed before the
   * callback gets true.
   */
  private suspend fun getSession(user: VersionAwarenessUser, function: suspend (success: Boolean) -> Unit) {
    if (user.isHost) {
      val response = getHostSession(user.uuid)
      if (response.isSuccessful) {
        val host = response.body()
        if (host != null) {
          assignSessionData(user, host)
          updateOutOfDateUser(user)
          function(true)
        } else {
          function(false)
        }
      } else {
        function(false)
      }

    } else {
      val response = getGuestSession(user.uuid)
      if (response.isSuccessful) {
        val guest = response.body()

        if (guest != null) {
          assignSessionData(user, guest)
          updateOutOfDateUser(user)
          function(true)
        } else {
          function(false)
        }
      } else {
        function(false)
      }
    }
  }

  /**
   * The referer gets an https scheme prefix, and the requesting uuid is the local participant's
   * uuid from CallService.
   */
  suspend fun getAllHosts(): Response<List<VsisHostSession>> {
    val sessionToken = PexipApi.Conference.sessionToken
    val referer = "https://" + PexipApi.Conference.referer

    return service.getAllHostsSessions(
      token = sessionToken,
      referer = referer,
      conference = PexipApi.Conference.conferenceName,
      uuid = CallService.participantUuid,
      pin = pin
    )
  }

  suspend fun getAllGuests(): Response<List<VsisServiceResult>> {
    val sessionToken = PexipApi.Conference.sessionToken
    val referer = "https://" + PexipApi.Conference.referer

    return service.getAllGuestSessions(
      token = sessionToken,
      referer = referer,
      conference = conference,
      uuid = CallService.participantUuid,
      pin = pin
    )
  }

  /**
   * Unlike the host lookup, the guest lookup sends no pin.
   */
  private suspend fun getGuestSession(uuid: String): Response<VsisServiceResult> {
    val sessionToken = PexipApi.Conference.sessionToken
    val referer = "https://" + PexipApi.Conference.referer

    return service.getGuestSession(
      token = sessionToken,
      referer = referer,
      conference = conference,
      uuid = uuid
    )
  }

  private suspend fun getHostSession(uuid: String): Response<VsisHostSession> {
    val sessionToken = PexipApi.Conference.sessionToken
    val referer = "https://" + PexipApi.Conference.referer

    return service.getHostSession(
      token = sessionToken,
      referer = referer,
      conference = conference,
      pin = pin,
      uuid = uuid
    )
  }

  /**
   * Stays false until the current user's own onAdd arrives. Before that, other joins are only
   * queued and are covered later by the batch check.
   */
  private var started = false

  fun setCallbacks() {
    participantManager.addCallback(object : ParticipantCrudCallbacks {
      override fun onAdd(participant: VirtualCareParticipant) {
        // As host, only participants using the app are tracked; as non-host, every participant is
        // queued.
        if (participant.isUsingApp() || !isHost) {
          queue.add(VersionAwarenessUser(participant.uuid, participant.name, participant.isHost))
          if (participant.isCurrentUser()) {
            started = true
            // A copy of the queue is passed, so later additions do not change the batch being
            // processed.
            checkAllVersions(queue.toList())
          } else if (started) {
            // last() is the participant appended just above.
            checkUser(queue.last())
          }
        }
      }

      override fun onUpdate(current: VirtualCareParticipant, previous: VirtualCareParticipant, index: Int) {
      }

      // Removing the user from the queue, then posting both signals, lets observers redraw and
      // drop that uuid.
      override fun onDelete(participant: VirtualCareParticipant, index: Int) {
        queue.removeAll { it.uuid == participant.uuid }
        results.postValue(listOf())
        liveRemove.postValue(participant.uuid)
      }
    })
  }

  /**
   * Calls conference polling endpoint to retrieve all host and guest data
   *
   *
   * After results are returned, they are packaged into a list of `VersionAwarenessUser`s
   * and a retry coroutine is launched for each user whose app name is still pending
   *
   *
   */
  fun checkAllVersions(originals: List<VersionAwarenessUser>) {
    // Non-hosts get no batch lookup here.
    if (isHost) {
      viewModelScope.launch {
        // Both requests run concurrently. A missing body, including on a failed response, becomes
        // an empty list, which leaves every user PENDING.
        val guestsApiResults = async { getAllGuests() }
        val hostsApiResults = async { getAllHosts() }

        val guestResults = guestsApiResults.await().body() ?: listOf()
        val hostsResults = hostsApiResults.await().body() ?: listOf()

        // This local list shadows the queue field and holds new user objects, not the queued ones.
        val queue = packageResponse(guestResults, hostsResults, originals)

        queue.forEach {
          if (it.appName == AppName.PENDING) {
            launchRetry(it)
          }
          updateOutOfDateUser(it)
          participantManager.updateVersionAwareness(it.uuid, it)
        }

        if (guestResults.isNotEmpty() || hostsResults.isNotEmpty()) {
          val pending = queue.filter { user -> user.appName == AppName.PENDING }

          // A refresh is posted only when more session records came back than users left pending.
          // For example, 2 hosts plus 1 guest with 1 pending gives 3 > 1, so it posts.
          if ((hostsResults.size + guestResults.size) > pending.size) {
            results.postValue(listOf())
          }
        }
      }
    }
  }

  /**
   * Hosts are matched on sessionId and guests on patientSessionId against the user's uuid.
   * Unmatched users get a PENDING placeholder with an empty version, and the output keeps the
   * order of originals.
   */
  private fun packageResponse(guests: List<VsisServiceResult> = listOf(), hosts: List<VsisHostSession> = listOf(), originals: List<VersionAwarenessUser>): List<VersionAwarenessUser> {
    val pending = object : VsisSessionVersion {
      override val appName = AppName.PENDING.toString()
      override val appVersion = ""
    }

    return originals.map {
      when {
        it.isHost -> {
          val found: VsisHostSession? = hosts.find { host -> host.sessionId == it.uuid }

          if (found != null) {
            responseAsUser(it, found)
          } else {
            responseAsUser(it, pending)
          }
        }
        else -> {
          val found: VsisServiceResult? = guests.find { guest -> guest.patientSessionId == it.uuid }

          if (found != null) {
            responseAsUser(it, found)
          } else {
            responseAsUser(it, pending)
          }
        }
      }
    }

  }

  /**
   * Makes one immediate lookup. If it fails, the user is published as PENDING right away so
   * something shows, and then polling through userFlow begins.
   */
  private fun checkUser(user: VersionAwarenessUser) {
    viewModelScope.launch {
      val found = getUserData(user)

      if (found != null) {
        updateOutOfDateUser(found)
        participantManager.updateVersionAwareness(found.uuid, found)
        results.postValue(listOf())
      } else {
        val pending = object : VsisSessionVersion {
          override val appName = AppName.PENDING.toString()
          override val appVersion = ""
        }

        val parsed = responseAsUser(user, pending)

        updateOutOfDateUser(parsed)
        participantManager.updateVersionAwareness(parsed.uuid, parsed)
        results.postValue(listOf())
        // Suspends until userFlow finishes; the flow emits exactly one user.
        userFlow(user).collect {
          updateOutOfDateUser(it)
          participantManager.updateVersionAwareness(it.uuid, it)
          results.postValue(listOf())
        }
      }
    }
  }

  private suspend fun getUserData(user: VersionAwarenessUser): VersionAwarenessUser? {
    return if (user.isHost) {
      checkHostSession(user)
    } else {
      checkGuestSession(user)
    }
  }

  // Polls the user's session up to four times, then emits the user with AppName.UNKNOWN
  private fun userFlow(user: VersionAwarenessUser): Flow<VersionAwarenessUser> = flow {
    (0..3).forEach {
      val verAwareUser = getUserData(user)
      if (verAwareUser != null) {
        emit(verAwareUser)
        return@flow
      } else {
        delay(POLLING_INTERVAL)
      }
    }

    // Reached after 4 failed attempts, about 4 × 5000 = 20000 ms of waiting, since the first
    // attempt does not wait.
    val unknownSession = object : VsisSessionVersion {
      override val appName = AppName.UNKNOWN.toString()
      override val appVersion = ""
    }

    return@flow emit(responseAsUser(user, unknownSession))
  }

  /**
   * Unlike getSession, this builds a new user from the response and returns null on a non-success
   * status or an empty body.
   */
  private suspend fun checkHostSession(user: VersionAwarenessUser): VersionAwarenessUser? {
    val sessionToken = PexipApi.Conference.sessionToken
    val referer = "https://" + PexipApi.Conference.referer

    val response =
      service.getHostSession(
        token = sessionToken,
        referer = referer,
        conference = conference,
        pin = pin,
        uuid = user.uuid
      )

    if (response.isSuccessful) {
      val body = response.body()

      return if (body != null) responseAsUser(user, body) else null
    }

    return null
  }

  private suspend fun checkGuestSession(user: VersionAwarenessUser): VersionAwarenessUser? {
    val sessionToken = PexipApi.Conference.sessionToken
    val referer = "https://" + PexipApi.Conference.referer

    val response =
      service.getGuestSession(
        token = sessionToken,
        referer = referer,
        conference = conference,
        uuid = user.uuid
      )

    if (response.isSuccessful) {
      val body = response.body()

      return if (body != null) responseAsUser(user, body) else null
    }

    return null
  }

  /**
   * Copies identity from the given user and takes version data from the response; a null name
   * becomes PENDING and a null version becomes an empty string.
   */
  private fun responseAsUser(user: VersionAwarenessUser, response: VsisSessionVersion): VersionAwarenessUser {
    val uuid = user.uuid
    val name = user.name
    val isHost = user.isHost
    val appName = response.appName?.let { AppName.Companion.valueOf(it) } ?: AppName.PENDING
    val appVersion = response.appVersion ?: ""
    val missingFeatures = getMissingFeatures(appName, appVersion)

    return VersionAwarenessUser(uuid, name, isHost, appName, appVersion, missingFeatures)
  }

  /**
   * Loads the mapping lazily, the same way checkOutOfDateUser does, so it works even if called
   * first.
   */
  private fun getMissingFeatures(appName: AppName = AppName.PENDING, appVersion: String = ""): List<String> {
    if (!VersionMappingService.instance.isReady) {
      val featureVersion = config.getFeatureVersion()
      VersionMappingService.instance.load(featureVersion)
    }

    return VersionMappingService.instance.check(appName, appVersion)
  }

}
