// Stand-in for the conference node (the video meeting server behind the client REST API
// https://{host}/api/client/v2/conferences/{alias}/...), because it can't be reached from here. It
// serves on a loopback port and keeps its state in memory: rooms defined through addRoom, their
// participants with tokens, calls (an SDP answer built from each offer, ICE candidates, acks),
// messages, lock and mute state, layout, the floor and its last frame. Every participant's event
// stream (server-sent events) carries what everyone in the room does. It relays no media. The
// JDK's HTTP server serves it, because MockWebServer can't hold an HTTP/1.1 response open to
// stream events. The conference host also fronts the clinic's configuration service (the app reads
// its settings from https://{host}/config/... during a call): other paths are passed on to [fronts].
package conferencenode

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit

class ConferenceNodeServer(private val tokenSeconds: Int = 120, private val fronts: String? = null) {

    class Event(val id: Long, val name: String, val data: Map<String, Any?>)

    class Reply(val code: Int, val body: ByteArray, val type: String = "application/json") {
        val text: String get() = String(body)
    }

    class Call(val uuid: String) {
        var offer = ""
        var answer = ""
        var video = false
        var acked = false
        var remoteUfrag: String? = null
        var ufrag = ""
        var pwd = ""
        var version = 1
        val candidates = mutableListOf<Map<String, String>>()
    }

    class Room(val alias: String, val hostPin: String, val guestPin: String, val lockedAtStart: Boolean, val liveCaptions: Boolean) {
        val participants = LinkedHashMap<String, Participant>()
        /** Every chat and direct message sent in the room: from, to (null for the chat), payload, direct. */
        val messages = mutableListOf<Map<String, Any?>>()
        var locked = lockedAtStart
        var guestsMuted = false
        var layout = "1:7"
        var namesShown = false
        var presenter: Participant? = null
        var frame: ByteArray? = null
        internal var lastStatus: Map<String, Boolean>? = null
        internal var nextId = 1L
        val started: Boolean get() = participants.values.any { it.role == CHAIR && it.serviceType == CONFERENCE }
        /**
         * conference_update carries only these three fields. conference_status adds
         * live_captions_available. A real conference node's status reports more fields than these.
         */
        fun status() = mapOf("started" to started, "locked" to locked, "guests_muted" to guestsMuted)
    }

    class Participant(val room: Room, val localAlias: String, var displayName: String, val role: String, val vendor: String) {
        val uuid = UUID.randomUUID().toString()
        var token: String? = null
        var expiresAt = 0L
        var serviceType = CONFERENCE
        var protocol = "api"
        var direction = "in"
        var uri = ""
        var overlayText = ""
        var muted = false
        var presenting = false
        var showLiveCaptions = false
        var buzzTime = 0
        var spotlight = 0
        val startTime = System.currentTimeMillis() / 1000.0
        val calls = LinkedHashMap<String, Call>()
        internal val queue = LinkedBlockingDeque<Event>()
        @Volatile internal var streams = 0
        @Volatile internal var gone = false
        private val video get() = calls.values.any { it.video }
        private val hasMedia get() = calls.values.any { it.acked }

        /** The participant as its create and update events carry it (every field the app's participant data reads). */
        fun json(): Map<String, Any?> = mapOf(
            "uuid" to uuid, "display_name" to displayName, "overlay_text" to overlayText, "role" to role,
            "service_type" to serviceType, "protocol" to protocol, "uri" to uri, "vendor" to vendor,
            "api_url" to "/$BASE/$localAlias/participants/$uuid", "local_alias" to localAlias,
            "call_direction" to direction, "call_tag" to "", "start_time" to startTime,
            "is_muted" to yes(muted), "is_presenting" to yes(presenting), "buzz_time" to buzzTime, "spotlight" to spotlight,
            "show_live_captions" to showLiveCaptions, "has_media" to hasMedia, "is_video_call" to yes(video),
            "is_audio_only_call" to yes(hasMedia && !video), "encryption" to if (protocol == "webrtc") "ON" else "OFF",
            "disconnect_supported" to "YES", "mute_supported" to "YES", "transfer_supported" to "YES", "fecc_supported" to "NO",
            "presentation_supported" to yes(protocol == "webrtc"), "rx_presentation_policy" to "ALLOW",
            "receive_from_audio_mix" to "main", "send_to_audio_mixes" to listOf(mapOf("mix_name" to "main", "prominent" to false)),
            "external_node_uuid" to "", "layout_group" to "", "is_conjoined" to false, "is_external" to false,
            "is_idp_authenticated" to false, "is_main_video_dropped_out" to false, "is_streaming_conference" to false,
            "is_video_muted" to false, "is_video_silent" to false, "needs_presentation_in_mix" to false,
        )

        private fun yes(value: Boolean) = if (value) "YES" else "NO"
    }

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val fingerprint = (1..32).joinToString(":") { "%02X".format(random.nextInt(256)) }
    private val http = HttpServer.create()
    private val executor = Executors.newCachedThreadPool()
    private val tokens = HashMap<String, Participant>()
    /** Refer tokens handed out by transfers: token -> (room key, role). */
    private val refers = HashMap<String, Pair<String, String>>()

    /** Rooms by alias (the part before '@'). */
    val rooms = HashMap<String, Room>()

    val baseUrl: String get() = "http://${http.address.address.hostAddress}:${http.address.port}/"

    fun start(): ConferenceNodeServer {
        http.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/") { handle(it) }
        http.executor = executor
        http.start()
        return this
    }

    fun shutdown() {
        synchronized(this) { rooms.values.forEach { room -> room.participants.values.forEach { it.gone = true } } }
        http.stop(0)
        executor.shutdown()
    }

    /** Defines a room: its alias ("room" or "room@host"), host and guest PIN (empty: none), and whether it is locked. */
    @Synchronized fun addRoom(alias: String, hostPin: String, guestPin: String, locked: Boolean = false, liveCaptions: Boolean = true): Room =
        Room(alias, hostPin, guestPin, locked, liveCaptions).also { rooms[alias.substringBefore('@')] = it }

    fun room(alias: String): Room? = rooms[alias.substringBefore('@')]

    /** Someone joins from another client (a browser, say) with no media, as request_token does; null when refused. */
    @Synchronized fun join(alias: String, displayName: String, pin: String): Participant? {
        val reply = request(alias, listOf("request_token"), "POST", null, pin, JsonObject().apply { addProperty("display_name", displayName) }, "")
        return if (reply.code != 200) null else tokens[JsonParser.parseString(reply.text).asJsonObject["result"].asJsonObject["token"].asString]
    }

    /** A client API call made as [p], e.g. act(host, "participants/${guest.uuid}/mute") or act(guest, "message", body). */
    @Synchronized fun act(p: Participant, path: String, body: String = "{}", method: String = "POST"): Reply =
        request(p.localAlias, path.split('/'), method, p.token, null, JsonParser.parseString(body).asJsonObject, p.vendor)

    /** [p] shares a slide: it takes the floor and the frame goes to everyone else. */
    @Synchronized fun present(p: Participant, jpeg: ByteArray) {
        takeFloor(p)
        p.room.frame = jpeg
        broadcast(p.room, "presentation_frame", emptyMap(), except = p)
    }

    /** A line from the room's captioning, to everyone who shows live captions. */
    @Synchronized fun caption(alias: String, text: String, isFinal: Boolean) {
        val room = room(alias) ?: return
        if (room.liveCaptions) broadcast(room, "live_captions", mapOf("data" to text, "is_final" to isFinal), room.participants.values.filter { it.showLiveCaptions })
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
            val query = ex.requestURI.rawQuery?.split('&')?.associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }.orEmpty()
            val token = ex.requestHeaders.getFirst("token") ?: query["token"]
            if (path.size < 6 || path.take(4).joinToString("/") != BASE) return send(ex, fronts?.let { pass(ex, it) } ?: fail(404, "Not found"))
            if (path.drop(5) == listOf("events")) return stream(ex, path[4], token)
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
            val vendor = ex.requestHeaders.getFirst("User-Agent").orEmpty()
            send(ex, synchronized(this) { request(path[4], path.drop(5), ex.requestMethod, token, ex.requestHeaders.getFirst("pin"), body, vendor) })
        } catch (e: IOException) {
            // The client went away.
        } finally {
            ex.close()
        }
    }

    /** The request as the server behind the host answers it. */
    private fun pass(ex: HttpExchange, to: String): Reply {
        val con = URL(to.trimEnd('/') + ex.requestURI).openConnection() as HttpURLConnection
        con.requestMethod = ex.requestMethod
        val code = con.responseCode
        return Reply(code, (if (code < 400) con.inputStream else con.errorStream)?.use { it.readBytes() } ?: ByteArray(0),
            con.contentType ?: "application/json")
    }

    private fun send(ex: HttpExchange, reply: Reply) {
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, reply.body.size.toLong())
        ex.responseBody.write(reply.body)
    }

    private fun ok(result: Any?) = json(200, "success", result)
    private fun fail(code: Int, reason: Any) = json(code, "failed", reason)
    private fun json(code: Int, status: String, result: Any?) = Reply(code, gson.toJson(mapOf("status" to status, "result" to result)).toByteArray())
    private fun JsonObject.str(name: String) = get(name)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
    private fun newToken(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /** One call of the client API on [alias] (as its URL names it), after the expired tokens are dropped. */
    private fun request(alias: String, path: List<String>, method: String, token: String?, pin: String?, body: JsonObject, vendor: String): Reply {
        val now = System.currentTimeMillis()
        // Expired tokens are dropped only here, when some client API call arrives, and an open
        // event stream never triggers this. A participant whose token has run out therefore stays
        // in the room until the next request, whereas a real conference node disconnects it once
        // the token expires.
        rooms.values.forEach { room -> room.participants.values.filter { it.token != null && it.expiresAt < now }.forEach { leave(it, "Token expired") } }
        val room = room(alias) ?: return fail(404, "Neither conference nor gateway found")
        val action = path.joinToString("/")
        if (method != if (action == "conference_status" || action == "presentation.jpeg") "GET" else "POST") return fail(405, "Method not allowed")
        if (action == "request_token") return requestToken(room, alias, pin, body, vendor)
        val caller = tokens[token]?.takeIf { it.room === room } ?: return fail(403, "Invalid token")
        return when {
            action == "refresh_token" -> {
                tokens.remove(caller.token)
                grant(caller)
                ok(mapOf("token" to caller.token, "expires" to "$tokenSeconds"))
            }
            action == "release_token" -> { leave(caller, null); ok(true) }
            action == "conference_status" -> ok(room.status() + ("live_captions_available" to room.liveCaptions))
            action == "presentation.jpeg" -> room.frame?.let { Reply(200, it, "image/jpeg") } ?: fail(404, "No presentation")
            action == "message" -> message(caller, null, body)
            path.size == 1 -> if (caller.role != CHAIR) fail(403, "Not authorized") else conferenceAction(caller, action, body)
            path.size >= 3 && path[0] == "participants" ->
                participantAction(caller, room.participants[path[1]] ?: return fail(404, "Participant not found"), path.drop(2), body)
            else -> fail(404, "Not found")
        }
    }

    /** The role comes from the PIN (host PIN: host; guest PIN, or none when the room has no guest PIN: guest) or a refer token. */
    private fun requestToken(room: Room, alias: String, pin: String?, body: JsonObject, vendor: String): Reply {
        val name = body.str("display_name").ifBlank { return fail(400, "Missing display_name") }
        val refer = body.str("token")
        val role = when {
            refer.isNotEmpty() -> refers.remove(refer)?.takeIf { it.first == alias.substringBefore('@') }?.second ?: return fail(403, "Invalid token")
            room.hostPin.isNotEmpty() && pin == room.hostPin -> CHAIR
            room.guestPin.isNotEmpty() && pin == room.guestPin -> GUEST
            room.guestPin.isEmpty() && pin.isNullOrEmpty() -> GUEST
            pin.isNullOrEmpty() -> return fail(403, mapOf("pin" to "required", "guest_pin" to if (room.guestPin.isEmpty()) "none" else "required"))
            else -> return fail(403, "Invalid PIN")
        }
        val p = Participant(room, alias, name, role, vendor)
        // Guests wait until a host is in, and a locked room holds them until a host admits them.
        if (role == GUEST && (room.locked || !room.started)) p.serviceType = WAITING
        p.muted = role == GUEST && room.guestsMuted
        grant(p)
        room.participants[p.uuid] = p
        broadcast(room, "participant_create", p.json())
        conferenceChanged(room)
        return ok(mapOf("token" to p.token, "expires" to "$tokenSeconds", "participant_uuid" to p.uuid,
            "role" to if (role == CHAIR) "HOST" else "GUEST", "display_name" to name))
    }

    private fun grant(p: Participant) {
        p.token = newToken(32).also { tokens[it] = p }
        p.expiresAt = System.currentTimeMillis() + tokenSeconds * 1000L
    }

    /** [reason] is null when the participant leaves itself; otherwise its calls and then it are disconnected. */
    private fun leave(p: Participant, reason: String?) {
        val room = p.room
        room.participants.remove(p.uuid)
        tokens.remove(p.token)
        if (reason != null) {
            p.calls.keys.forEach { send(p, "call_disconnected", mapOf("call_uuid" to it, "reason" to reason)) }
            send(p, "disconnect", mapOf("reason" to reason))
        }
        p.gone = true
        if (room.presenter === p) releaseFloor(room)
        broadcast(room, "participant_delete", mapOf("uuid" to p.uuid))
        conferenceChanged(room)
        if (room.participants.isEmpty()) {
            // The conference ends with its last participant.
            room.locked = room.lockedAtStart
            room.guestsMuted = false
            room.layout = "1:7"
            room.namesShown = false
            room.lastStatus = null
        }
    }

    private fun conferenceAction(caller: Participant, action: String, body: JsonObject): Reply {
        val room = caller.room
        when (action) {
            "lock", "unlock" -> room.locked = action == "lock"
            "muteguests", "unmuteguests" -> {
                room.guestsMuted = action == "muteguests"
                room.participants.values.filter { it.role == GUEST && it.muted != room.guestsMuted }.forEach { it.muted = room.guestsMuted; update(it) }
            }
            "disconnect" -> room.participants.values.toList().forEach { leave(it, "Disconnected by the host") }
            "clearallbuzz" -> room.participants.values.filter { it.buzzTime != 0 }.forEach { it.buzzTime = 0; update(it) }
            "dial" -> {
                val destination = body.str("destination").ifBlank { return fail(400, "Missing destination") }
                // Nothing answers a dial-out here, so the participant stays connecting.
                val p = Participant(room, caller.localAlias, destination, if (body.str("role").equals("HOST", true)) CHAIR else GUEST, "")
                p.serviceType = "connecting"
                p.protocol = body.str("protocol").takeIf { it != "auto" && it.isNotEmpty() } ?: "sip"
                p.direction = "out"
                p.uri = if (destination.contains(':')) destination else "${p.protocol}:$destination"
                room.participants[p.uuid] = p
                broadcast(room, "participant_create", p.json())
                return ok(listOf(p.uuid))
            }
            "transform_layout" -> {
                val transforms = body.getAsJsonObject("transforms") ?: return fail(400, "Missing transforms")
                transforms.str("layout").takeIf { it.isNotEmpty() }?.let { room.layout = it }
                if (transforms.has("enable_overlay_text")) room.namesShown = transforms["enable_overlay_text"].asBoolean
                broadcast(room, "layout", mapOf("view" to room.layout))
            }
            else -> return fail(404, "Not found")
        }
        conferenceChanged(room)
        return ok(true)
    }

    private fun participantAction(caller: Participant, target: Participant, path: List<String>, body: JsonObject): Reply {
        val action = path[0]
        if (action == "message") return message(caller, target, body)
        // A guest acts only on itself, and only in the ways a participant may; a host on anyone.
        if (caller.role != CHAIR && (caller !== target || action !in SELF)) return fail(403, "Not authorized")
        val room = target.room
        when {
            action == "calls" -> return calls(target, path.drop(1), body)
            action == "mute" || action == "unmute" -> target.muted = action == "mute"
            action == "spotlighton" || action == "spotlightoff" -> target.spotlight = if (action == "spotlighton") now() else 0
            action == "buzz" || action == "clearbuzz" -> target.buzzTime = if (action == "buzz") now() else 0
            action == "show_live_captions" || action == "hide_live_captions" -> target.showLiveCaptions = action == "show_live_captions"
            action == "overlaytext" -> target.overlayText = body.str("text")
            action == "unlock" -> target.serviceType = if (target.serviceType == WAITING) CONFERENCE else target.serviceType
            action == "disconnect" -> { leave(target, if (caller === target) "Disconnected" else "Disconnected by the host"); return ok(true) }
            action == "take_floor" -> { takeFloor(target); return ok(true) }
            action == "release_floor" -> { if (room.presenter === target) releaseFloor(room); return ok(true) }
            action == "transfer" -> {
                val to = room(body.str("conference_alias"))
                val role = if (body.str("role").equals("host", true)) CHAIR else GUEST
                val pin = body.str("pin")
                if (to == null || pin != if (role == CHAIR) to.hostPin else to.guestPin) return ok(false)
                val refer = newToken(16)
                refers[refer] = body.str("conference_alias").substringBefore('@') to role
                send(target, "refer", mapOf("alias" to body.str("conference_alias"), "token" to refer))
                return ok(true)
            }
            else -> return fail(404, "Not found")
        }
        update(target)
        conferenceChanged(room)
        return ok(true)
    }

    /** participants/{uuid}/calls (a new call), calls/{call}/update, new_candidate, ack: only the participant's own. */
    private fun calls(p: Participant, path: List<String>, body: JsonObject): Reply {
        if (path.isEmpty()) {
            val sdp = body.str("sdp")
            if (body.str("call_type") != "WEBRTC" || !sdp.startsWith("v=0")) return fail(400, "Invalid call")
            val call = Call(UUID.randomUUID().toString())
            p.calls[call.uuid] = call
            p.protocol = "webrtc"
            return ok(mapOf("call_uuid" to call.uuid, "sdp" to answer(call, sdp)))
        }
        val call = p.calls[path[0]] ?: return fail(404, "Call not found")
        return when (path.getOrNull(1)) {
            "update" -> body.str("sdp").takeIf { it.startsWith("v=0") }?.let { call.acked = false; ok(answer(call, it)) } ?: fail(400, "Invalid SDP")
            "new_candidate" -> {
                call.candidates += listOf("candidate", "mid", "ufrag", "pwd").associateWith { body.str(it) }
                ok(null)
            }
            "ack" -> {
                val first = p.calls.values.none { it.acked }
                call.acked = true
                if (first) update(p)
                ok(null)
            }
            else -> fail(404, "Not found")
        }
    }

    /**
     * The answer takes each offered section with the first codec it knows and the opposite direction,
     * and sends one stream (audio, main video, then slides). A new offer ufrag (an ICE restart) gets
     * new credentials.
     */
    private fun answer(call: Call, offer: String): String {
        val ufrag = Regex("a=ice-ufrag:(\\S+)").find(offer)?.groupValues?.get(1)
        if (ufrag != call.remoteUfrag || call.ufrag.isEmpty()) {
            call.remoteUfrag = ufrag
            call.ufrag = newToken(4)
            call.pwd = newToken(12)
        }
        val address = InetAddress.getLoopbackAddress().hostAddress
        val sections = offer.split(Regex("\r?\nm=")).drop(1).map { "m=$it".lines().map(String::trim).filter(String::isNotEmpty) }
        val media = mutableListOf<String>()
        val mids = mutableListOf<String>()
        call.video = false
        sections.forEachIndexed { index, lines ->
            val m = lines[0].split(' ')
            val kind = m[0].removePrefix("m=")
            val codecs = lines.filter { it.startsWith("a=rtpmap:") }.associate { it.removePrefix("a=rtpmap:").substringBefore(' ') to it.substringAfter(' ') }
            val pt = m.drop(3).firstOrNull { m[1] != "0" && codecs[it]?.substringBefore('/')?.lowercase() in CODECS }
            val mid = lines.firstOrNull { it.startsWith("a=mid:") }
            if (pt == null) {
                media += listOfNotNull("m=$kind 0 ${m[2]} ${m.getOrElse(3) { "0" }}", "c=IN IP4 0.0.0.0", mid, "a=inactive")
                return@forEachIndexed
            }
            mid?.let { mids += it.removePrefix("a=mid:") }
            if (kind == "video") call.video = true
            val direction = lines.map { it.removePrefix("a=") }.firstOrNull { it in DIRECTIONS } ?: "sendrecv"
            val reply = mapOf("sendonly" to "recvonly", "recvonly" to "sendonly")[direction] ?: direction
            media += listOf("m=$kind 9 ${m[2]} $pt", "c=IN IP4 $address", "a=ice-ufrag:${call.ufrag}", "a=ice-pwd:${call.pwd}",
                "a=fingerprint:sha-256 $fingerprint", "a=setup:active")
            media += listOfNotNull(mid, "a=$reply") + lines.filter { it.startsWith("a=content:") }
            if (reply == "sendrecv" || reply == "sendonly") media += "a=msid:${call.uuid} $kind$index"
            media += lines.filter { it == "a=rtcp-mux" || it.startsWith("a=rtpmap:$pt ") || it.startsWith("a=fmtp:$pt ") || it.startsWith("a=rtcp-fb:$pt ") }
        }
        val session = listOf("v=0", "o=- ${call.uuid.hashCode().toLong() and 0xffffffffL} ${call.version++} IN IP4 $address", "s=-", "t=0 0") +
            (if (offer.contains("a=group:BUNDLE") && mids.isNotEmpty()) listOf("a=group:BUNDLE ${mids.joinToString(" ")}") else emptyList()) +
            "a=msid-semantic: WMS ${call.uuid}"
        call.offer = offer
        call.answer = (session + media).joinToString("\r\n", postfix = "\r\n")
        return call.answer
    }

    private fun message(caller: Participant, to: Participant?, body: JsonObject): Reply {
        val payload = body.str("payload")
        caller.room.messages += mapOf("from" to caller.uuid, "to" to to?.uuid, "payload" to payload, "direct" to (to != null))
        val event = mapOf("uuid" to caller.uuid, "payload" to payload, "direct" to (to != null))
        if (to != null) send(to, "message_received", event) else broadcast(caller.room, "message_received", event, except = caller)
        return ok(true)
    }

    /** The floor moves to [p]: the last presenter stops, everyone else receives p's presentation. */
    private fun takeFloor(p: Participant) {
        val room = p.room
        val previous = room.presenter
        if (previous === p) return
        previous?.let { it.presenting = false; update(it); send(p, "presentation_stop", emptyMap()) }
        room.presenter = p
        room.frame = null
        p.presenting = true
        update(p)
        broadcast(room, "presentation_start", mapOf("presenter_name" to p.displayName, "presenter_uri" to p.uri), except = p)
    }

    private fun releaseFloor(room: Room) {
        val p = room.presenter ?: return
        room.presenter = null
        room.frame = null
        p.presenting = false
        if (!p.gone) update(p)
        broadcast(room, "presentation_stop", emptyMap(), except = p)
    }

    /** Admits the waiting guests once a host is in an unlocked room, and tells everyone when started, locked or guests_muted change. */
    private fun conferenceChanged(room: Room) {
        if (room.started && !room.locked) room.participants.values.filter { it.serviceType == WAITING }.forEach { it.serviceType = CONFERENCE; update(it) }
        val status = room.status()
        if (status != room.lastStatus) {
            room.lastStatus = status
            broadcast(room, "conference_update", status)
        }
    }

    private fun update(p: Participant) = broadcast(p.room, "participant_update", p.json())

    private fun send(p: Participant, name: String, data: Map<String, Any?>) = broadcast(p.room, name, data, listOf(p))

    private fun broadcast(room: Room, name: String, data: Map<String, Any?>, to: Collection<Participant> = room.participants.values, except: Participant? = null) {
        val event = Event(room.nextId++, name, data)
        to.filter { it !== except }.forEach { it.queue.add(event) }
    }

    private fun now() = (System.currentTimeMillis() / 1000).toInt()

    /** What a stream opens with: the roster between sync markers, the conference state, the layout and a running presentation. */
    private fun snapshot(p: Participant): List<Event> {
        val room = p.room
        fun event(name: String, data: Map<String, Any?> = emptyMap()) = Event(room.nextId++, name, data)
        val presenter = room.presenter?.takeIf { it !== p }
        return listOf(event("participant_sync_begin")) + room.participants.values.map { event("participant_create", it.json()) } +
            listOf(event("participant_sync_end"), event("conference_update", room.status()), event("layout", mapOf("view" to room.layout))) +
            listOfNotNull(presenter?.let { event("presentation_start", mapOf("presenter_name" to it.displayName, "presenter_uri" to it.uri)) },
                room.frame?.takeIf { presenter != null }?.let { event("presentation_frame") })
    }

    /** GET events: a server-sent event stream for the token's participant, open until it leaves or opens another. */
    private fun stream(ex: HttpExchange, alias: String, token: String?) {
        val (p, opening, mine) = synchronized(this) {
            val p = tokens[token]?.takeIf { it.room === room(alias) } ?: return send(ex, fail(403, "Invalid token"))
            Triple(p, snapshot(p), ++p.streams)
        }
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        opening.forEach { write(out, it) }
        while (p.streams == mine && !(p.gone && p.queue.isEmpty())) {
            val event = p.queue.poll(100, TimeUnit.MILLISECONDS) ?: continue
            try {
                write(out, event)
            } catch (e: IOException) {
                p.queue.addFirst(event) // kept for the participant's next stream
                throw e
            }
        }
    }

    private fun write(out: OutputStream, event: Event) {
        out.write("id: ${event.id}\nevent: ${event.name}\ndata: ${gson.toJson(event.data)}\n\n".toByteArray())
        out.flush()
    }

    companion object {
        const val BASE = "api/client/v2/conferences"
        const val CHAIR = "chair"
        const val GUEST = "guest"
        const val CONFERENCE = "conference"
        const val WAITING = "waiting_room"
        private val CODECS = setOf("opus", "g722", "pcmu", "pcma", "vp8", "vp9", "h264")
        private val DIRECTIONS = setOf("sendrecv", "sendonly", "recvonly", "inactive")
        private val SELF = setOf("calls", "mute", "unmute", "buzz", "clearbuzz", "show_live_captions", "hide_live_captions",
            "take_floor", "release_floor", "disconnect")
    }
}
