/*
 * Wraps a video conference server's client REST API so the app can join a conference, keep its
 * session alive and run host and participant actions. setup must succeed first: it takes the host
 * from the conference alias and copies the session values into the companion object, which the
 * static sendDirectMessage reads. requestToken then gets the session token. Each later request
 * sends it in a "token" header, except presentationFrame, which puts it in the query string. Two
 * main-looper handlers refresh the token at a third of its lifetime and report when it expires.
 * negotiateSdp stores the call id used by ack, candidate and update calls, and releaseToken clears
 * the session and both timers.
 */
package gov.va.vamf.vavideoconnect.services.videoconference

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import gov.va.vamf.vavideoconnect.data.model.ConferenceSessionInfo
import gov.va.vamf.vavideoconnect.utils.AppSettings

import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

import org.json.JSONObject

import timber.log.Timber

/**
 * An instance holds at most one session at a time. Every URL builder reads host, baseUri and
 * conference from it, so those stay empty until setup succeeds and become empty again after
 * releaseToken.
 */
class PexipApi(
    private val requestQueue: RequestQueue
) {
    /**
     * This copies the companion's BASE path so the instance and the helper request classes that
     * receive `api` can build URLs from one value.
     */
    internal val baseUri = BASE
    /**
     * This is set only by a successful setup, from the part after '@' in the alias, and
     * releaseToken clears it.
     */
    internal var host = ""
    internal var conference = ""
    /**
     * This becomes true on the first successful requestToken and false only in releaseToken.
     * refreshToken and stopPresentation check it before sending.
     */
    var isTokenActive = false
        private set
    /**
     * This also serves as the transfer token: when requestToken runs with isTransfer, this value
     * is sent in the "token" field.
     */
    internal var pin = ""
    private var displayName = ""
    /**
     * Each successful request or refresh replaces this value. The getHeaders overrides read it
     * when Volley asks for headers, not when the request is built.
     */
    internal var token = ""
    var participantRole = Role.NONE
        private set
    var participantUuid = ""
        private set
    /**
     * This is empty until the first negotiateSdp succeeds. The update, new_candidate and ack URLs
     * embed it.
     */
    private var callUuid = ""
    /**
     * Token lifetime in milliseconds from the latest "expires" value. A refresh retry is scheduled
     * only while its delay is below this number.
     */
    private var expirationMs = 0
    /**
     * Counts consecutive failed refreshes and indexes refreshInterval. setExpirationTimer resets
     * it to zero each time a new lifetime arrives.
     */
    private var refreshFailCount = 0;

    internal val gson: Gson = GsonBuilder().create()

    /**
     * setup assigns this only when the alias contains '@'. The expiration timer calls it, so setup
     * must have succeeded before a token's lifetime runs out.
     */
    private lateinit var conferenceCallback: ConferenceCallback

    /**
     * Pending refreshes and the expiry callback sit on separate handlers. Clearing one with
     * removeCallbacksAndMessages(null) therefore leaves the other armed.
     */
    private var tokenHandler = Handler(Looper.getMainLooper())
    private var expirationHandler = Handler(Looper.getMainLooper())
    /**
     * Retry delays in milliseconds, doubling from half a second. The index clamps to the last
     * entry, so every retry after the tenth failure waits 256000 ms.
     */
    private val refreshInterval =
        arrayOf(500, 1000, 2000, 4000, 8000, 16000, 32000, 64000, 128000, 256000)

    /**
     * This is taken from the first entry of the token response's "stun" array. A response without
     * "stun" leaves the earlier value in place.
     */
    var stunServer: String? = null

    /**
     * Returns false when the alias has no '@'. In that case only conference, pin and displayName
     * change, and the callback is not stored. For example, "room@media" gives host "media" and
     * returns true.
     */
    fun setup(
        inConference: String,
        inPin: String,
        inDisplayName: String,
        callback: ConferenceCallback
    ): Boolean {
        conference = inConference
        pin = inPin
        displayName = inDisplayName

        val inHost = getHostFromConference(inConference)
        if (inHost != null) {
            host = inHost
            // These copies are shared by every instance. A later setup on any instance overwrites
            // what sendDirectMessage and the helper requests see.
            HOST = host
            conferenceName = conference
            conferencePin = pin
            referer = inHost
            conferenceCallback = callback
            queue = requestQueue
            return true
        }
        return false
    }

    /**
     * Posts display_name, direct-chat support and, for a transfer, the pin as "token". On success
     * it stores the token, STUN server, participant id and role, starts the timers and then calls
     * onSuccess.
     */
    fun requestToken(isTransfer: Boolean, callback: PexipSetupCallback) {
        val requestTokenUrl =
            URL("https://${host}/${baseUri}/${conference}/request_token").toString()

        val jsonBody = JSONObject()

        jsonBody.put("display_name", displayName)
        jsonBody.put("supports_direct_chat", true)

        if (isTransfer) {
            jsonBody.put("token", pin)
        }

        val jsonRequest = RequestTokenRequest(
            jsonBody = jsonBody,
            isTransfer = isTransfer,
            api = this,
            url = requestTokenUrl,
            listener = Response.Listener { response ->
                Log.d(TAG, "requestToken: $response")
                // For a response whose status is anything other than "success", neither onSuccess
                // nor onError is called.
                if (response?.getString("status") == "success") {
                    val result = response["result"] as JSONObject

                    token = result.getString("token")
                    sessionToken = token
                    isTokenActive = true
                    if (result.has("stun")) {
                        // Only the first STUN entry is kept, even when the server lists more.
                        stunServer = result.getJSONArray("stun")
                            .getJSONObject(0)
                            .getString("url")
                    }
                    Log.d(TAG, "STUN server: $stunServer")
                    participantUuid = result.getString("participant_uuid")
                    // Role.valueOf throws IllegalArgumentException unless the server's role string
                    // exactly matches a Role constant name.
                    participantRole = Role.valueOf(result.getString("role"))

                    // Starts the refresh and expiry timers from the lifetime in seconds before the
                    // caller is told of success.
                    setExpirationTimer(result.getString("expires"))
                    // The referer is handed over as an https origin, and the conference name comes
                    // from the companion copy made in setup.
                    callback.onSuccess(
                        response.getString("status"),
                        ConferenceSessionInfo(
                            token,
                            conferenceName,
                            "https://${referer}",
                            pin,
                            participantUuid
                        )
                    )
                }
            },
            errorListener = Response.ErrorListener { error ->
                val body: JSONObject? = error?.networkResponse?.data?.let {
                    Log.e(TAG, "requestToken error: $it")
                    try {
                        JSONObject(String(it))
                    } catch (e: Exception) {
                        null
                    }
                }
                // getString throws JSONException when the parsed body has no "result" key.
                callback.onError(body?.getString("result"))
            }
        )

        requestQueue.add(jsonRequest)
    }

    /**
     * Only the segment after the first '@' is returned. For example, "a@b@c" gives "b", and "room"
     * with no '@' gives null.
     */
    private fun getHostFromConference(conference: String): String? {
        val components = conference.split("@")
        if (components.size > 1) {
            return components[1]
        }
        return null
    }

    /**
     * When no token is active this does nothing, so a refresh already posted on tokenHandler sends
     * no request after releaseToken.
     */
    fun refreshToken() {
        if (isTokenActive) {
            val refreshTokenUrl =
                URL("https://${host}/${baseUri}/${conference}/refresh_token").toString()

            val jsonRequest = object : JsonObjectRequest(
                Method.POST, refreshTokenUrl, null,
                Response.Listener { response ->
                    Log.d(TAG, "refreshToken: $response")
                    // A successful refresh swaps in the new token, and setExpirationTimer then
                    // re-arms both timers and resets the failure count.
                    if (response?.getString("status") == "success") {
                        val result = response["result"] as JSONObject
                        token = result.getString("token")
                        sessionToken = token

                        setExpirationTimer(result.getString("expires"))
                    }
                },
                Response.ErrorListener { error ->
                    Log.d(TAG, "refreshToken error: ${error?.networkResponse?.data?.let { String(it) }}")
                    // Back off with growing retry intervals while they stay within the token lifetime
                    val interval = refreshInterval[minOf(refreshFailCount++, refreshInterval.size - 1)]
                    Log.d(TAG, "refreshToken interval: $interval")

                    // Worked example with expires "120" (120000 ms): failures retry after 500,
                    // 1000, 2000 ms and so on up to 64000 ms. The next delay, 128000, is not below
                    // 120000, so retries stop.
                    if (interval < expirationMs) {
                        setRefreshTimer(interval)
                    } else {
                        // Giving up only cancels pending refreshes. The expiration handler stays
                        // armed and will still report expiry.
                        tokenHandler.removeCallbacksAndMessages(null)
                    }
                }) {
                // The header is built from the current token each time Volley asks, so a retry
                // carries the newest value.
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    headers["token"] = token
                    return headers
                }
            }

            requestQueue.add(jsonRequest)
        }
    }

    /**
     * For example, "120" gives expirationMs 120000, a refresh after 40000 ms and the expiry
     * callback after 120000 ms. A non-numeric value changes nothing and leaves any earlier timers
     * running.
     */
    private fun setExpirationTimer(expires: String) {
        val expireSeconds = expires.toIntOrNull()
        if (expireSeconds != null) {
            expirationMs = expireSeconds * 1000

            val refreshTime = expirationMs / 3

            refreshFailCount = 0
            setRefreshTimer(refreshTime)

            // The old expiry is cancelled first, so each successful refresh pushes the deadline
            // out instead of adding a second one.
            expirationHandler.removeCallbacksAndMessages(null)
            expirationHandler.postDelayed({
                // On expiry, pending refreshes are dropped before the conference callback is told.
                tokenHandler.removeCallbacksAndMessages(null)
                conferenceCallback.onCallTokenExpiration()
        },
                expirationMs.toLong()
            )
        }
    }

    /**
     * Clears any pending refresh first, so at most one refresh is queued on tokenHandler at a
     * time.
     */
    private fun setRefreshTimer(refreshTime: Int) {
        Log.d(TAG, "tokenTimer: will refresh in $refreshTime (ms)")
        tokenHandler.removeCallbacksAndMessages(null);
        tokenHandler.postDelayed({this.refreshToken()}, refreshTime.toLong())
    }

    /**
     * The URL is built before host and conference are cleared, because the URL needs them. token
     * itself is not cleared, so getHeaders can still send it with this release request.
     */
    fun releaseToken() {
        val releaseTokenUrl =
            URL("https://${host}/${baseUri}/${conference}/release_token").toString()

        host = ""
        conference = ""
        pin = ""
        displayName = ""
        isTokenActive = false
        participantUuid = ""
        callUuid = ""

        // Cancelling both handlers means no refresh or expiry callback runs for the released
        // session.
        expirationHandler.removeCallbacksAndMessages(null)
        tokenHandler.removeCallbacksAndMessages(null)

        val jsonRequest = object : JsonObjectRequest(
            Method.POST, releaseTokenUrl, null,
            Response.Listener { response ->
                Log.d(TAG, "releaseToken: $response")
            },
            Response.ErrorListener { error ->
                Log.d(TAG, "releaseToken error: ${error?.networkResponse?.data?.let { String(it) }}")
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["token"] = token
                return headers
            }
        }

        requestQueue.add(jsonRequest)
    }

    /**
     * With update false, this creates the call and stores call_uuid from the result object, then
     * returns the answer SDP. With update true, it posts to the existing call's update path, where
     * "result" is read as a plain string.
     */
    fun negotiateSdp(
        sdp: String,
        update: Boolean,
        callback: PexipSetupCallback
    ) {
        val negotiateSdpUrl = if (update) {
            URL("https://${host}/${baseUri}/${conference}/participants/${participantUuid}/calls/${callUuid}/update")
        } else {
            URL("https://${host}/${baseUri}/${conference}/participants/${participantUuid}/calls")
        }.toString()

        val jsonBody = JSONObject()
        jsonBody.put("call_type", "WEBRTC")
        jsonBody.put("sdp", sdp)

        val jsonRequest = NegotiateSdpRequest(
            jsonBody = jsonBody,
            api = this,
            url = negotiateSdpUrl,
            listener = Response.Listener { response ->
                Log.d(TAG, "negotiateSdp: $response")
                if (response?.getString("status") == "success") {
                    if (update) {
                        callback.onSuccess(response.getString("result"))
                    } else {
                        val result = response["result"] as JSONObject
                        callUuid = result.getString("call_uuid")
                        callback.onSuccess(result.getString("sdp"))
                    }
                } else {
                    // A reply that parses but is not "success" goes to onError as the whole
                    // response text.
                    callback.onError(response.toString())
                }
            },
            errorListener = Response.ErrorListener { error ->
                val body: JSONObject? = error?.networkResponse?.data?.let {
                    try {
                        JSONObject(String(it))
                    } catch (e: Exception) {
                        null
                    }
                }
                Log.d(TAG, "negotiateSdp error: ${body?.toString()}")

                // A missing or unparseable error body gives onError(null).
                callback.onError(body?.toString())
            }
        )

        requestQueue.add(jsonRequest)
    }

    /**
     * Depends on callUuid from an earlier negotiateSdp. The outcome is only logged, and the caller
     * gets no result.
     */
    fun newIceCandidate(candidate: String, mid: String, uFrag: String, pwd: String) {
        val newCandidateUrl =
            URL("https://${host}/${baseUri}/${conference}/participants/${participantUuid}/calls/${callUuid}/new_candidate").toString()

        val jsonBody = JSONObject()
        jsonBody.put("candidate", candidate)
        jsonBody.put("mid", mid)
        jsonBody.put("ufrag", uFrag)
        jsonBody.put("pwd", pwd)

        Log.d(TAG, "newIceCandidate: $jsonBody")

        val jsonRequest = NewIceCandidateRequest(
            jsonBody = jsonBody,
            api = this,
            url = newCandidateUrl,
            listener = Response.Listener { response ->
                Log.d(TAG, "newIceCandidate response: $response")
            },
            errorListener = Response.ErrorListener { error ->
                Log.d(
                    TAG,
                    "newIceCandidate error response: ${error?.networkResponse?.data?.let { String(it) }}"
                )
            }
        )

        requestQueue.add(jsonRequest)
    }

    /**
     * The call id is lowercased with the default locale before it goes into the ack path. The
     * result is only logged.
     */
    @Throws(MalformedURLException::class)
    fun ack() {
        Log.d(TAG, "ack")
        val ackUrl =
            URL("https://${host}/${baseUri}/${conference}/participants/${participantUuid}/calls/${callUuid.lowercase(Locale.getDefault())}/ack").toString()

        val jsonRequest = object : JsonObjectRequest(
            Method.POST, ackUrl, null,
            Response.Listener { response ->
                Log.d(TAG, "ack: $response")
            },
            Response.ErrorListener { error ->
                Log.d(
                    TAG,
                    "ack error: ${error?.networkResponse?.data?.let { String(it) }}"
                )

            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["token"] = token
                return headers
            }
        }

        requestQueue.add(jsonRequest)
    }

    /**
     * Runs on the IO dispatcher and prepares a GET connection carrying the companion's
     * sessionToken. openConnection does not connect, so the network I/O happens when the caller
     * reads from it.
     */
    internal suspend fun getStreamConnection(urlStr: String): HttpURLConnection {
        return withContext(Dispatchers.IO) {
            val url = URL(AppSettings.url(urlStr))
            val con = url.openConnection() as HttpURLConnection
            con.setRequestProperty("token", sessionToken)
            con.requestMethod = "GET"
            con.doInput = true

            return@withContext con
        }
    }

    /**
     * A cold flow: each collection calls collectEvents with this API and the flow collector.
     * coroutineScope ties any coroutines it starts to that collection.
     */
    fun getEventsFlow(): Flow<PexipEvent> = flow {
        coroutineScope {
            collectEvents(
                api = this@PexipApi,
                collector = this@flow
            )
        }
    }

    /**
     * action becomes the last path segment. Any reply Volley treats as successful reports true,
     * whatever its body says.
     */
    fun hostConferenceManagement(action: String, isSuccessful: (Boolean) -> Unit) {
        val hostManageUrl =
            URL("https://${host}/${baseUri}/${conference}/${action}").toString()

        val jsonRequest = object : JsonObjectRequest(
            Method.POST, hostManageUrl, null,
            Response.Listener { response ->
                Log.d(TAG, "hostConferenceManagement - $action: $response")
                isSuccessful(true)
            },
            Response.ErrorListener { error ->
                Log.d(
                    TAG,
                    "hostConferenceManagement - $action error: ${error?.networkResponse?.data?.let {
                        String(
                            it
                        )
                    }}"
                )
                isSuccessful(false)
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["token"] = token
                return headers
            }
        }

        requestQueue.add(jsonRequest)
    }

    /**
     * The mute flag picks the mute or unmute path for the given participant.
     */
    fun muteParticipant(uuid: String, mute: Boolean, isSuccessful: (Boolean) -> Unit) {
        val muteUrl = if (mute) {
            URL("https://${host}/${baseUri}/${conference}/participants/${uuid}/mute")
        } else {
            URL("https://${host}/${baseUri}/${conference}/participants/${uuid}/unmute")
        }.toString()

        val jsonRequest = object : JsonObjectRequest(
            Method.POST, muteUrl, null,
            Response.Listener { response ->
                Log.d(TAG, "muteParticipant - $mute: $response")
                isSuccessful(true)
            },
            Response.ErrorListener { error ->
                Log.d(
                    TAG,
                    "muteParticipant - $mute error: ${error?.networkResponse?.data?.let { String(it) }}"
                )
                isSuccessful(false)
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["token"] = token
                return headers
            }
        }

        requestQueue.add(jsonRequest)
    }

    @Suppress("unused")
    fun sendMessage(message: String, isSuccessful: (Boolean) -> Unit) {
        val messageUrl =
            URL("https://${host}/${baseUri}/${conference}/message").toString()

        val jsonBody = JSONObject()
        jsonBody.put("type", "text/plain")
        jsonBody.put("payload", message)

        val jsonRequest = SendMessageRequest(
            jsonBody = jsonBody,
            api = this,
            url = messageUrl,
            listener = Response.Listener { response ->
                Log.d(TAG, "sendMessage: $response")
                isSuccessful(true)
            },
            errorListener = Response.ErrorListener { error ->
                Log.d(TAG, "sendMessage error: ${error?.networkResponse?.data?.let { String(it) }}")
                isSuccessful(false)
            }
        )

        requestQueue.add(jsonRequest)
    }

    /**
     * No headers are set here, so the token travels in the query string. eventId selects the
     * frame.
     */
    fun presentationFrame(eventId: String, callback: PresentationCallback) {
        val frameUrl =
            URL("https://${host}/${baseUri}/${conference}/presentation.jpeg?id=${eventId}&token=${token}").toString()

        val imageRequest = ImageRequest(
            frameUrl,
            { response ->
                Log.d(TAG, "getPresentationFrame - $eventId: get image success")
                // The !! throws a NullPointerException if Volley delivers a null bitmap. A failed
                // request is only logged, and the callback is never called.
                callback.onReceivedFrame(response!!)
            },
            // Maximum width to use if the original bitmap is larger than
            // that. If this image is smaller than this maximum allowed size,
            // it will displayed as original bitmap without any scaling
            0,

            // Maximum height to use if the original bitmap is
            // larger than that. If this image is smaller than this maximum allowed
            // size, it will displayed as original bitmap without any scaling
            0,

            null,
            null,

            Response.ErrorListener { _ ->
                Log.d(TAG, "getPresentationFrame - $eventId get image error")
            })
        requestQueue.add(imageRequest)
    }

    /**
     * Asks the server to remove the given participant, then reports the outcome through the
     * lambda.
     */
    fun disconnectParticipant(uuid: String, isSuccessful: (Boolean) -> Unit) {
        val disconUrl =
            URL("https://${host}/${baseUri}/${conference}/participants/${uuid}/disconnect").toString()

        val jsonRequest = object : JsonObjectRequest(
            Method.POST, disconUrl, null,
            Response.Listener { response ->
                Log.d(TAG, "disconnectParticipant: $response")
                isSuccessful(true)
            },
            Response.ErrorListener { error ->
                Log.d(
                    TAG,
                    "disconnectParticipant error: ${error?.networkResponse?.data?.let { String(it) }}"
                )
                isSuccessful(false)
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["token"] = token
                return headers
            }
        }

        requestQueue.add(jsonRequest)
    }

    /**
     * optBoolean reads "result" and gives false when it is missing or not boolean. On error, a
     * body that parses as JSON means onResponse(false), and a missing or non-JSON body means
     * onError().
     */
    fun transferParticipant(
        uuid: String,
        targetRole: String,
        targetConference: String,
        targetPin: String,
        callback: TransferCallback
    ) {
        val transferUrl =
            URL("https://${host}/${baseUri}/${conference}/participants/${uuid}/transfer").toString()

        val jsonBody = JSONObject()
        jsonBody.put("role", targetRole)
        jsonBody.put("conference_alias", targetConference)
        jsonBody.put("pin", targetPin)

        val jsonRequest = TransferParticipantRequest(
            jsonBody = jsonBody,
            api = this,
            url = transferUrl,
            listener = Response.Listener { response ->
                Log.d(TAG, "transferParticipant: $response")
                callback.onResponse(response.optBoolean("result"))
            },
            errorListener = Response.ErrorListener { error ->
                if (error?.networkResponse?.data == null) callback.onError()
                error?.networkResponse?.data?.let {
                    Log.d(
                        TAG,
                        "transferParticipant error: $it"
                    )
                    try {
                        JSONObject(String(it))
                        callback.onResponse(false)
                    } catch (e: Exception) {
                        callback.onError()
                    }
                }
            }
        )

        requestQueue.add(jsonRequest)
    }

    /**
     * Posts to the same overlaytext path as participantOverlayText, but maps responses and errors
     * the way transferParticipant does.
     */
    fun renameParticiopant(
        uuid: String,
        targetName: String,
        callback: ParticipantEventCallback
    ) {
        val renameUrl =
            URL("https://${host}/${baseUri}/${conference}/participants/${uuid}/overlaytext").toString()

        val jsonBody = JSONObject()
        jsonBody.put("text", targetName)

        val jsonRequest = RenameParticipantRequest(
            jsonBody = jsonBody,
            api = this,
            url = renameUrl,
            listener = Response.Listener { response ->
                Log.d(TAG, "transferParticipant: $response")
                callback.onResponse(response.optBoolean("result"))
            },
            errorListener = Response.ErrorListener { error ->
                if (error?.networkResponse?.data == null) callback.onError()
                error?.networkResponse?.data?.let {
                    Log.d(
                        TAG,
                        "transferParticipant error: $it"
                    )
                    try {
                        JSONObject(String(it))
                        callback.onResponse(false)
                    } catch (e: Exception) {
                        callback.onError()
                    }
                }
            }
        )

        requestQueue.add(jsonRequest)
    }

    /**
     * The body has the form {"transforms":{"layout":layout}}, and the layout string is sent as
     * given.
     */
    fun transformLayout(layout: String, isSuccessful: (Boolean) -> Unit) {
        val layoutUrl =
            URL("https://${host}/${baseUri}/${conference}/transform_layout").toString()

        val jsonBody = JSONObject()
        val transformBody = JSONObject()
        transformBody.put("layout", layout)
        jsonBody.put("transforms", transformBody)

        val jsonRequest = TransformLayoutRequest(
            jsonBody = jsonBody,
            api = this,
            url = layoutUrl,
            listener = Response.Listener { response ->
                Log.d(TAG, "transformLayout - $layout: $response")
                isSuccessful(true)
            },
            errorListener = Response.ErrorListener { error ->
                Log.d(
                    TAG,
                    "transformLayout - $layout error: ${error?.networkResponse?.data?.let { String(it) }}"
                )
                isSuccessful(false)
            }
        )

        requestQueue.add(jsonRequest)
    }

    /**
     * raiseHand picks the buzz or clearbuzz path for the given participant.
     */
    fun participantBuzz(uuid: String, raiseHand: Boolean, isSuccessful: (Boolean) -> Unit) {
        val buzzUrl = if (raiseHand) {
            URL("https://${host}/${baseUri}/${conference}/participants/${uuid}/buzz")
        } else {
            URL("https://${host}/${baseUri}/${conference}/participants/${uuid}/clearbuzz")
        }.toString()

        val jsonRequest = object : JsonObjectRequest(
            Method.POST, buzzUrl, null,
            Response.Listener { response ->
                Log.d(TAG, "participantBuzz (raiseHand: $raiseHand, uuid: $uuid): $response")
                isSuccessful(true)
            },
            Response.ErrorListener { error ->
            Log.d(
                TAG,
                "participantBuzz error (raiseHand: $raiseHand, uuid: $uuid): ${error?.networkResponse?.data?.let { String(it) }}"
            )
            isSuccessful(false)
        }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["token"] = token
                return headers
            }
        }

        requestQueue.add(jsonRequest)
    }

    /**
     * Uses the same transform_layout path as transformLayout but toggles enable_overlay_text.
     * displayText only labels the log lines.
     */
    fun displayParticipantnames(shouldDisplay: Boolean, isSuccessful: (Boolean) -> Unit) {
        val hostManageUrl =
            URL("https://${host}/${baseUri}/${conference}/transform_layout").toString()

        val jsonBody = JSONObject()
        val overlayBody = JSONObject()
        overlayBody.put("enable_overlay_text", shouldDisplay)
        jsonBody.put("transforms", overlayBody)

        val displayText = if (shouldDisplay) {
            "Display names"
        } else {
            "Hide names"
        }

        val jsonRequest = DisplayParticipantNamesRequest(
            jsonBody = jsonBody,
            api = this,
            url = hostManageUrl,
            listener = Response.Listener { response ->
                Log.d(TAG, "$displayText: $response")
                isSuccessful(true)
            },
            errorListener = Response.ErrorListener { error ->
                Log.d(
                    TAG,
                    "$displayText: ${error?.networkResponse?.data?.let { String(it) }}"
                )
                isSuccessful(false)
            }
        )

        requestQueue.add(jsonRequest)
    }

    /**
     * Sets a participant's overlay text. The outcome is only logged, and the caller gets no
     * result.
     */
    fun participantOverlayText(uuid: String, text: String) {
        val renameUrl =
            URL("https://${host}/${baseUri}/${conference}/participants/${uuid}/overlaytext").toString()

        val jsonBody = JSONObject()
        jsonBody.put("text", text)

        val jsonRequest = ParticipantOverlayTextRequest(
            jsonBody = jsonBody,
            api = this,
            url = renameUrl,
            listener = Response.Listener { response ->
                Log.d(TAG, "participantOverlayText: $response")
            },
            errorListener = Response.ErrorListener { error ->
                Log.d(
                    TAG,
                    "participantOverlayText error: ${error?.networkResponse?.data?.let { String(it) }}"
                )
            }
        )

        requestQueue.add(jsonRequest)
    }

    /**
     * on picks the spotlighton or spotlightoff path for the given participant.
     */
    fun spotlightParticipant(uuid: String, on: Boolean, isSuccessful: (Boolean) -> Unit) {
        val spotlightUrl = if (on) {
            URL("https://${host}/${baseUri}/${conference}/participants/${uuid}/spotlighton")
        } else {
            URL("https://${host}/${baseUri}/${conference}/participants/${uuid}/spotlightoff")
        }.toString()

        val jsonRequest = object : JsonObjectRequest(
            Method.POST, spotlightUrl, null,
            Response.Listener { response ->
                Log.d(TAG, "participantSpotlight (on: $on, uuid: $uuid): $response")
                isSuccessful(true)
            },
            Response.ErrorListener { error ->
                Log.d(
                    TAG,
                    "participantSpotlight error (on: $on, uuid: $uuid): ${error?.networkResponse?.data?.let { String(it) }}"
                )
                isSuccessful(false)
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["token"] = token
                return headers
            }
        }

        requestQueue.add(jsonRequest)
    }

    /**
     * The protocol is always "auto". Success means "result" is a non-empty array: a missing
     * result, one that is not an array, or an empty array reports false.
     */
    fun dialParticipant(
        role: String,
        destination: String,
        callback: PexipDialCallback
    ) {
        val dialUrl =
            URL("https://${host}/${baseUri}/${conference}/dial").toString()

        val jsonBody = JSONObject()

        jsonBody.put("role", role)
        jsonBody.put("destination", destination)
        jsonBody.put("protocol", "auto")

        val jsonRequest = DialParticipantRequest(
            jsonBody = jsonBody,
            api = this,
            url = dialUrl,
            listener = Response.Listener { response ->
                Log.d(TAG, "dialOutToParticipant: $response")
                // For example, result [] gives false, and result ["x"] gives true.
                callback.onResponse(response.optJSONArray("result")?.length()?.let { it > 0 } ?: false)
            },
            errorListener = Response.ErrorListener { error ->
                Log.d(
                    TAG,
                    "dialOutToParticipant error: ${error?.networkResponse?.data?.let { String(it) }}"
                )
                callback.onResponse(false)
            }
        )

        requestQueue.add(jsonRequest)
    }

    /**
     * Fire-and-forget: the response and any error are only logged.
     */
    fun unlockParticipant(uuid: String) {
        val unlockUrl =
            URL("https://${host}/${baseUri}/${conference}/participants/${uuid}/unlock").toString()

        val jsonRequest = object : JsonObjectRequest(
            Method.POST, unlockUrl, null,
            Response.Listener { response ->
                Log.d(TAG, "unlock participant (uuid: $uuid): $response")
            },
            Response.ErrorListener { error ->
                Log.d(
                    TAG,
                    "unlock participant error (uuid: $uuid): ${error?.networkResponse?.data?.let { String(it) }}"
                )
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["token"] = token
                return headers
            }
        }

        requestQueue.add(jsonRequest)
    }

    /**
     * Fire-and-forget: the response and any error are only logged.
     */
    fun showLiveCaptions(uuid: String) {
        val captionsUrl =
            URL("https://${host}/${baseUri}/${conference}/participants/${uuid}/show_live_captions").toString()

        val jsonRequest = object : JsonObjectRequest(
            Method.POST, captionsUrl, null,
            Response.Listener { response ->
                Log.d(TAG, "show live captions (uuid: $uuid): $response")
            },
            Response.ErrorListener { error ->
                Log.d(
                    TAG,
                    "show live captions error (uuid: $uuid): ${error?.networkResponse?.data?.let { String(it) }}"
                )
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["token"] = token
                return headers
            }
        }

        requestQueue.add(jsonRequest)
    }

    /**
     * Fire-and-forget: the response and any error are only logged.
     */
    fun hideLiveCaptions(uuid: String) {
        val captionsUrl =
            URL("https://${host}/${baseUri}/${conference}/participants/${uuid}/hide_live_captions").toString()

        val jsonRequest = object : JsonObjectRequest(
            Method.POST, captionsUrl, null,
            Response.Listener { response ->
                Log.d(TAG, "hide live captions (uuid: $uuid): $response")
            },
            Response.ErrorListener { error ->
                Log.d(
                    TAG,
                    "hide live captions error (uuid: $uuid): ${error?.networkResponse?.data?.let { String(it) }}"
                )
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["token"] = token
                return headers
            }
        }

        requestQueue.add(jsonRequest)
    }

    /**
     * Only live_captions_available is reported. A result that is not an object, or any error,
     * reports false.
     */
    fun conferenceStatus(status: (Boolean) -> Unit) {
        val captionsUrl =
            URL("https://${host}/${baseUri}/${conference}/conference_status").toString()

        val jsonRequest = object : JsonObjectRequest(
            Method.GET, captionsUrl, null,
            Response.Listener { response ->
                val result = response["result"]
                if (result is JSONObject) {
                    val liveCaptionsAvailable = result.optBoolean("live_captions_available")
                    status(liveCaptionsAvailable)
                } else {
                    status(false)
                }
                Log.d(TAG, "conference status: $response")
            },
            Response.ErrorListener { error ->
                val result = error?.networkResponse?.data?.let {
                    String(it)
                }
                status(false)
                Log.d(
                    TAG,
                    "conference status: $result"
                )
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["token"] = token
                return headers
            }
        }

        requestQueue.add(jsonRequest)
    }

    /**
     * Shared by takeFloor and releaseFloor. It reports true only when the reply's status equals
     * "success". Volley calls either the listener or the error listener, so function runs once per
     * request.
     */
    private fun stopPresentationRequest(
        api: PexipApi,
        uuid: String,
        url: URL,
        from: String,
        function: (Boolean) -> Unit
    ) {
        val jsonRequest = object : JsonObjectRequest(
            Method.POST,
            url.toString(),
            null,
            Response.Listener {
                Timber.tag(TAG).d("$from (uuid: $uuid): $it")
                if (it.get("status") == "success") {
                    function(true)
                } else {
                    function(false)
                }
            },
            Response.ErrorListener { error: VolleyError? ->
                val result = error?.networkResponse?.data?.let {
                    String(it)
                }
                Timber.tag(TAG).d("$from error (uuid: $uuid): $result")
                function(false)
            }
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["token"] = api.token
                return headers
            }
        }
        api.requestQueue.add(jsonRequest)
    }

    /**
     * Suspends until the take_floor request finishes. The continuation is resumed from the one
     * callback stopPresentationRequest makes.
     */
    private suspend fun takeFloor(api: PexipApi, uuid: String): Boolean =
        suspendCoroutine { continuation ->
            val takeFloorUrl = URL("https://${api.host}/${api.baseUri}/${api.conference}/participants/${uuid}/take_floor")
            stopPresentationRequest(api, uuid, takeFloorUrl, "take floor") {
                continuation.resume(it)
            }
        }

    /**
     * Same pattern as takeFloor, for the release_floor path.
     */
    private suspend fun releaseFloor(api: PexipApi, uuid: String): Boolean =
        suspendCoroutine { continuation ->
            val releaseFloorUrl = URL("https://${api.host}/${api.baseUri}/${api.conference}/participants/${uuid}/release_floor")
            stopPresentationRequest(api, uuid, releaseFloorUrl, "release floor") {
                continuation.resume(it)
            }
        }

    /**
     * Takes the floor, waits two seconds, then releases it and returns the release result. It
     * returns false if taking failed or if the session was released during the wait.
     */
    suspend fun stopPresentation(uuid: String): Boolean {
        val floorTaken = takeFloor(this, uuid)

        if (floorTaken) {
            delay(2000L)
            if (isTokenActive) {
                return releaseFloor(this, uuid)
            }
        }
        return false
    }

    /**
     * Session values shared by all instances. setup fills them, and sessionToken follows each new
     * or refreshed token.
     */
    companion object Conference {
        const val BASE = "api/client/v2/conferences"
        private const val TAG = "PexipApi"
        var queue: RequestQueue? = null
        var conferenceName = ""
        var conferencePin = ""
        var referer = ""
        var sessionToken = ""
        var HOST = ""

        /**
         * Sends a direct text message to one participant using only the companion values. When
         * queue is null, nothing is sent and result is never called.
         */
        fun sendDirectMessage(message: String, uuid: String, result: (success: Boolean) -> Unit) {
            val messageUrl =
                URL("https://${HOST}/${BASE}/${conferenceName}/participants/${uuid}/message").toString()

            val jsonBody = JSONObject()
            jsonBody.put("type", "text/plain")
            jsonBody.put("payload", message)
            jsonBody.put("direct", true)

            val jsonRequest = SendDirectMessageRequest(
                jsonBody = jsonBody,
                url = messageUrl,
                listener = Response.Listener { response ->
                    Timber.tag(TAG).d("sendDirectMessage: ${response}")
                    result(true)
                },
                errorListener = Response.ErrorListener { error ->
                    Timber.tag(TAG)
                        .d("sendDirectMessage error: ${error?.networkResponse?.data?.let { String(it) }}")
                    result(false)
                }
            )
            queue?.add(jsonRequest)
        }
    }
}
