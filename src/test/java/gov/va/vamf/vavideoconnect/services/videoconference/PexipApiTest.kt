/*
 * Tests PexipApi against a MockWebServer that plays the conference node. The system property pairs
 * the pexip.example host with the mock server's URL, and the request queue's HurlStack passes each
 * URL through AppSettings.url. Setup callbacks append their outcome to results, and Volley
 * delivers them on the main looper, so awaitResults idles that looper while it waits. The tests
 * cover the token request followed by the SDP call, parsing of the event stream, and a transfer
 * whose connection drops.
 */
package gov.va.vamf.vavideoconnect.services.videoconference

import android.app.Application
import android.os.Looper
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import gov.va.vamf.vavideoconnect.data.model.ConferenceSessionInfo
import gov.va.vamf.vavideoconnect.utils.AppSettings
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PexipApiTest {
    private val node = MockWebServer()
    private lateinit var api: PexipApi
    private val results = mutableListOf<String?>()
    private val setupCallback = object : PexipSetupCallback {
        override fun onSuccess(result: String?, sessionInfo: ConferenceSessionInfo?) {
            results += result
        }

        override fun onError(result: String?) {
            results += "error $result"
        }
    }
    private val conferenceCallback = object : ConferenceCallback {
        override fun onCallError(result: String) {}
        override fun onCallSuccess(role: Role, sessionInfo: ConferenceSessionInfo?) {}
        override fun onCallTokenExpiration() {}
    }

    @Before
    fun setUp() {
        node.start()
        // The property is set before the API and its queue are built, and it is cleared in
        // tearDown so it does not reach other tests.
        System.setProperty("vvc.host.pexip.example", node.url("/").toString())
        // The queue as CallService builds it.
        api = PexipApi(Volley.newRequestQueue(RuntimeEnvironment.getApplication(), HurlStack { AppSettings.url(it) }))
        // setup must return true for the calls below to target this room, pin and name.
        assertTrue(api.setup("room@pexip.example", "1234", "Ann", conferenceCallback))
    }

    @After
    fun tearDown() {
        System.clearProperty("vvc.host.pexip.example")
        node.shutdown()
    }

    private fun awaitResults(count: Int) {
        // This waits for at most ten seconds. It asserts the exact count, so an extra callback
        // fails the test as well.
        val end = System.currentTimeMillis() + 10_000
        while (results.size < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(count, results.size)
    }

    @Test
    fun joiningSendsThePinThenTheGrantedToken() {
        // The token response grants token tok1 to participant p1 as GUEST, with one STUN server.
        node.enqueue(MockResponse().setBody("""{"status":"success","result":{"token":"tok1","expires":"120",
            "participant_uuid":"p1","role":"GUEST","stun":[{"url":"stun:stun.example:3478"}]}}"""))
        node.enqueue(MockResponse().setBody("""{"status":"success","result":{"call_uuid":"c1","sdp":"answer"}}"""))

        api.requestToken(false, setupCallback)
        awaitResults(1)
        // The SDP request reuses what the token response stored: p1 in the path and tok1 in the
        // token header.
        api.negotiateSdp("offer", false, setupCallback)
        awaitResults(2)

        val token = node.takeRequest()
        assertEquals("/api/client/v2/conferences/room@pexip.example/request_token", token.path)
        // The pin travels in a header, while the display name travels in the JSON body.
        assertEquals("1234", token.getHeader("pin"))
        assertEquals("Ann", JSONObject(token.body.readUtf8()).getString("display_name"))
        val call = node.takeRequest()
        assertEquals("/api/client/v2/conferences/room@pexip.example/participants/p1/calls", call.path)
        assertEquals("tok1", call.getHeader("token"))
        assertEquals("offer", JSONObject(call.body.readUtf8()).getString("sdp"))
        assertEquals(listOf("success", "answer"), results)
        assertEquals(Role.GUEST, api.participantRole)
        assertEquals("stun:stun.example:3478", api.stunServer)
    }

    @Test
    fun eventStreamBecomesEvents() {
        node.enqueue(MockResponse().setHeader("Content-Type", "text/event-stream").setBody(
            ": keep-alive\n\n" +
                "id: 7\nevent: participant_create\ndata: {\"uuid\":\"p2\",\ndata: \"display_name\":\"Bob\"}\n\n" +
                "id: 8\nevent: stage\ndata: [{\"participant_uuid\":\"p2\"}]\n\n" +
                "id: 9\nevent: message_received\ndata: {\"uuid\":\"p2\",\"payload\":\"hi\",\"direct\":true}\n\n"
        ))
        // The event stream request takes its token from this shared sessionToken, not from a token
        // request.
        PexipApi.sessionToken = "tok2"

        // toList() returns once the mock body ends and the stream closes.
        val events = runBlocking { api.getEventsFlow().toList() }

        assertEquals(listOf("participant_create", "stage", "message_received"), events.map { it.name })
        assertEquals(listOf("7", "8", "9"), events.map { it.id })
        assertEquals("Bob", events[0].data["display_name"].asString)
        // The stage event's data is a JSON array, which becomes an empty data object.
        assertEquals(0, events[1].data.size())
        assertTrue(events[2].data["direct"].asBoolean)
        val request = node.takeRequest()
        assertEquals("/api/client/v2/conferences/room@pexip.example/events", request.path)
        assertEquals("tok2", request.getHeader("token"))
    }

    @Test
    fun aTransferThatGetsNoAnswerReportsAnError() {
        // The connection drops before any answer (twice, as the platform retries a POST once).
        repeat(2) { node.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)) }

        api.transferParticipant("p2", "guest", "other@pexip.example", "", object : TransferCallback {
            override fun onResponse(success: Boolean) { results += "response $success" }
            override fun onError() { results += "error" }
        })

        // Only onError fires, and onResponse is never called.
        awaitResults(1)
        assertEquals(listOf("error"), results)
    }
}
