/*
 * Builds one feature-use event as a JSON object and posts it, wrapped in a one-element array, to
 * the events path on hostUrl through the given Volley queue. log assembles the body, the two
 * generators supply the id and a UTC timestamp, and sendMetrics adds the Origin header and queues
 * the request. Success and failure are only written to the debug log, and nothing is returned to
 * the caller.
 */
package gov.va.vamf.vavideoconnect.services.logging

import android.util.Log
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonArrayRequest
import gov.va.vamf.vavideoconnect.services.videoconference.Role
import gov.va.vamf.vavideoconnect.utils.AppSettings
import gov.va.vamf.vavideoconnect.utils.UriService
import java.net.URL
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class MetricsService(private val requestQueue: RequestQueue) {

    /**
     * The getter is read each time an event is sent, so a new value affects later events but not
     * requests already queued.
     */
    var hostUrl: String = AppSettings.url("https://metrics.example")
        set(value) {
            // The normalised value is stored. The initial value above skips this setter and is
            // used as written, unless a setting points its host elsewhere.
            field = UriService.getHostUrl(value);
            Log.d(TAG, "Host URL: $field")
        }

    private var debug: Boolean = false
    private val appId: String = "YOUR_METRICS_APP_ID"
    private val version: String = "1.3.3"

    companion object {
        private const val TAG: String = "MetricsService"
    }

    /**
     * Optional arguments add keys only when given: a non-empty userId adds user_id with id_type
     * Pexip, any role adds role, and a non-empty action adds action.
     */
    fun log(event: String, action: String? = null, userId: String? = null, role: Role? = null) {
        val id = generateId(event)
        val jsonBody = JSONObject()

        jsonBody.put("appId", appId)
        jsonBody.put("event", event)
        jsonBody.put("id", id)
        jsonBody.put("metric_event", "feature-use")
        jsonBody.put("ts", generateTimestamp())
        jsonBody.put("ver", "Android $version")

        if (!userId.isNullOrEmpty())
        {
            jsonBody.put("user_id", userId)
            jsonBody.put("id_type", "Pexip")
        }

        if (role != null)
        {
            // Only HOST and CHAIR are sent as STAFF; every other Role value is sent as VETERAN.
            jsonBody.put("role", if (role != Role.HOST && role != Role.CHAIR) "VETERAN" else "STAFF")
        }
        if (!action.isNullOrEmpty()) {
            jsonBody.put("action", action)
        }

        sendMetrics(jsonBody)
    }

    private fun generateId(event: String): String {
        // Joins the absolute hashes of appId and event with the epoch milliseconds, so the same
        // event logged twice within one millisecond gets the same id.
        return "${abs(appId.hashCode())}-${abs(event.hashCode())}-${System.currentTimeMillis()}"
    }

    private fun generateTimestamp(): String {
        val instant = Instant.now()
        return DateTimeFormatter.ISO_INSTANT.format(instant)
    }

    private fun sendMetrics(jsonBody: JSONObject) {
        // If hostUrl is not a valid URL, MalformedURLException is thrown out of log and the event
        // is not sent.
        val url = URL("$hostUrl/log/v1/events")
        // url.host excludes the port, so the Origin keeps the scheme and host of hostUrl but drops
        // any port.
        val origin = if (debug) "http://localhost:9001" else "${url.protocol}://${url.host}"
        val array = JSONArray().put(jsonBody);
        val listener = Response.Listener<JSONArray> { response ->
            Log.d(TAG, "sendMetrics success: $response")
        }
        val errorListener = Response.ErrorListener {
            Log.d(TAG, "sendMetrics fail: $array")
        }
        val jsonRequest = object : JsonArrayRequest(Method.POST, url.toString(), array, listener, errorListener) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                // The returned map replaces the request's default headers, so Origin is the only
                // one set here.
                headers["Origin"] = origin
                return headers
            }

            // The response body is not parsed; on any 2xx the sent payload is reported back.
            override fun parseNetworkResponse(response: NetworkResponse): Response<JSONArray>? {
                return if (response.statusCode in 200..299) {
                    Response.success(array, HttpHeaderParser.parseCacheHeaders(response))
                } else {
                    Response.error(ParseError(response))
                }
            }
        }

        requestQueue.add(jsonRequest)
    }
}
