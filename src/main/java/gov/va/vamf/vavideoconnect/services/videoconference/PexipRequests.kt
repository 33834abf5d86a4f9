package gov.va.vamf.vavideoconnect.services.videoconference

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

/**
 * A POST of a JSON body to the Pexip client API. The headers are read when Volley sends the
 * request, so a token refreshed in the meantime is the one sent.
 */
open class PexipJsonRequest(
    jsonBody: JSONObject,
    url: String,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener,
    private val headers: () -> Map<String, String>
) : JsonObjectRequest(Request.Method.POST, url, jsonBody, listener, errorListener) {
    override fun getHeaders(): MutableMap<String, String> = HashMap(headers())
}

/**
 * No token exists yet. The PIN goes in the pin header; on a transfer the refer token in the body
 * stands for it, so no PIN is sent.
 */
class RequestTokenRequest(
    jsonBody: JSONObject, isTransfer: Boolean, api: PexipApi, url: String,
    listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener
) : PexipJsonRequest(jsonBody, url, listener, errorListener, {
    if (isTransfer || api.pin.isEmpty()) mapOf() else mapOf("pin" to api.pin)
})

/**
 * The requests below send the participant's token in the token header.
 */
open class PexipTokenRequest(
    jsonBody: JSONObject, api: PexipApi, url: String,
    listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener
) : PexipJsonRequest(jsonBody, url, listener, errorListener, { mapOf("token" to api.token) })

class NegotiateSdpRequest(
    jsonBody: JSONObject, api: PexipApi, url: String,
    listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener
) : PexipTokenRequest(jsonBody, api, url, listener, errorListener)

class NewIceCandidateRequest(
    jsonBody: JSONObject, api: PexipApi, url: String,
    listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener
) : PexipTokenRequest(jsonBody, api, url, listener, errorListener)

class SendMessageRequest(
    jsonBody: JSONObject, api: PexipApi, url: String,
    listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener
) : PexipTokenRequest(jsonBody, api, url, listener, errorListener)

class TransferParticipantRequest(
    jsonBody: JSONObject, api: PexipApi, url: String,
    listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener
) : PexipTokenRequest(jsonBody, api, url, listener, errorListener)

class RenameParticipantRequest(
    jsonBody: JSONObject, api: PexipApi, url: String,
    listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener
) : PexipTokenRequest(jsonBody, api, url, listener, errorListener)

class TransformLayoutRequest(
    jsonBody: JSONObject, api: PexipApi, url: String,
    listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener
) : PexipTokenRequest(jsonBody, api, url, listener, errorListener)

class DisplayParticipantNamesRequest(
    jsonBody: JSONObject, api: PexipApi, url: String,
    listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener
) : PexipTokenRequest(jsonBody, api, url, listener, errorListener)

class ParticipantOverlayTextRequest(
    jsonBody: JSONObject, api: PexipApi, url: String,
    listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener
) : PexipTokenRequest(jsonBody, api, url, listener, errorListener)

class DialParticipantRequest(
    jsonBody: JSONObject, api: PexipApi, url: String,
    listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener
) : PexipTokenRequest(jsonBody, api, url, listener, errorListener)

/**
 * Sent from the companion without an instance, so it uses the shared session token.
 */
class SendDirectMessageRequest(
    jsonBody: JSONObject, url: String,
    listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener
) : PexipJsonRequest(jsonBody, url, listener, errorListener, { mapOf("token" to PexipApi.sessionToken) })
