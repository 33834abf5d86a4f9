// Stand-in for the clinic servers that can't be reached from here: the VSIS v3 session service
// (appointment status, host and guest sessions, heartbeats, disconnect events, silent signals,
// waiting-room messages, invitations, locations), E911 address validation and emergency contacts,
// the location fuzzy search, the remote configuration (consul values) and the usage metrics and
// Pulse endpoints. It serves on a loopback port through MockWebServer and keeps its state in
// memory: every answer is built from the rooms and appointments it was given, the calls made to it
// and the small address list it holds.
package clinic

import com.squareup.moshi.Moshi
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class ClinicServer {
    class Room(val alias: String, val hostPin: String, val guestPin: String)

    class Appointment(val id: String, val setId: String?, val alias: String, val endsAt: Instant) {
        var cancelled = false
        var movedTo: String? = null
    }

    /** A host or guest session, with the fields it was registered with. */
    class Session(val fields: Map<String, Any?>) {
        var heartbeats = 0
        var inWaitingRoom: Boolean? = null
        var signal = false
        val pin: String get() = fields["conferencePin"]?.toString() ?: ""
    }

    /** An address the location search knows, with the emergency call centre that serves it. */
    class Place(
        val houseNumber: String, val streetName: String, val city: String, val state: String,
        val zipCode: String, val lat: Double, val lon: Double, val psapNumber: String,
    ) {
        val freeform = "$houseNumber $streetName, $city, $state $zipCode"
    }

    class Conference {
        val hosts = LinkedHashMap<String, Session>()
        val guests = LinkedHashMap<String, Session>()
        val locations = LinkedHashMap<String, Map<String, Any?>>()
        val messages = mutableListOf<Map<String, Any?>>()
    }

    private val server = MockWebServer()
    private val json = Moshi.Builder().build().adapter(Any::class.java)

    val rooms = HashMap<String, Room>()
    val appointments = HashMap<String, Appointment>()
    val conferences = HashMap<String, Conference>()
    val invitations = CopyOnWriteArrayList<Map<String, Any?>>()
    val validatedAddresses = CopyOnWriteArrayList<Map<String, Any?>>()
    val metricEvents = CopyOnWriteArrayList<Map<String, Any?>>()
    val pulseTraces = CopyOnWriteArrayList<Map<String, Any?>>()
    /** Short link codes (https://{host}/go/{code}) and the long links they redirect to. */
    val shortLinks = HashMap<String, String>()

    val places = listOf(
        Place("810", "Vermont Avenue NW", "Washington", "DC", "20420", 38.9008, -77.0343, "2027271000"),
        Place("50", "Irving Street NW", "Washington", "DC", "20422", 38.9292, -77.0106, "2027271000"),
        Place("1500", "East Woodrow Wilson Avenue", "Jackson", "MS", "39216", 32.3310, -90.1637, "6019602911"),
        Place("4150", "Clement Street", "San Francisco", "CA", "94121", 37.7825, -122.5050, "4155530123"),
        Place("3350", "La Jolla Village Drive", "San Diego", "CA", "92161", 32.8760, -117.2300, "6195315200"),
        Place("1601", "Kirkwood Highway", "Wilmington", "DE", "19805", 39.7390, -75.6060, "3023955911"),
    )

    /** Remote configuration (consul key/value): path -> JSON text served under "value". */
    val config = HashMap<String, String>().apply {
        put(CONSUL_VALUES, """{"featureFlags":{"pulse_enabled_key":{"default":true},"signal_enabled_key":{"default":true},
            |"invite_participant_enabled_key":{"default":true},"direct_chat_enabled_key":{"default":true},
            |"version_awareness_enabled_key":{"default":true},"audio_dialin_enabled_key":{"default":true}},
            |"heartbeat_interval_key":25000,"signal_pull_interval_key":5000,
            |"CloseCaptions":{"debounce":750,"throttle":1500,"inactive":2000},
            |"VersionAwareness":{"RequiredVersion":"1.0.0","RequiredMsg":"Please update the app to join visits.",
            |"AvailableVersion":"1.12.11","AvailableMsg":"A new version is available.",
            |"StoreLink":"market://details?id=gov.va.vamf.vavideoconnect","MaxAvailableRetries":3},
            |"FeatureVersionAwareness":{"Path":"$FEATURE_VERSIONS","Key":"versionAwareness"}}""".trimMargin())
        put(FEATURE_VERSIONS, """{"versionAwareness":"[{\"feature\":\"Silent signal\",\"VVC_WEB\":\"1.0.0\",
            |\"VVC_ANDROID\":\"1.10.0\",\"VVC_IOS\":\"1.10.0\"}]"}""".trimMargin())
        put(VET_VARIABLES, """{"crisis-line":{"phone":"988","text":"838255"}}""")
    }

    val baseUrl: String get() = server.url("/").toString()

    fun start(): ClinicServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(java.net.InetAddress.getLoopbackAddress(), 0)
        return this
    }

    fun shutdown() = server.shutdown()

    /** The clinic schedules: a room with its host and guest PINs, and an appointment in a room. */
    @Synchronized fun addRoom(alias: String, hostPin: String, guestPin: String) { rooms[alias] = Room(alias, hostPin, guestPin) }

    @Synchronized fun scheduleAppointment(id: String, alias: String, endsAt: Instant, setId: String? = null) {
        appointments[id] = Appointment(id, setId, alias, endsAt)
    }

    @Synchronized fun cancelAppointment(id: String) { appointments.getValue(id).cancelled = true }

    @Synchronized fun moveAppointment(id: String, toAlias: String) { appointments.getValue(id).movedTo = toAlias }

    /** The clinic sends a short link: https://{host}/go/{code} redirects to [link]. */
    @Synchronized fun addShortLink(code: String, link: String) { shortLinks[code] = link }

    /** Clinic staff post a message to the guests waiting in a conference. */
    @Synchronized fun postWaitingRoomMessage(conference: String, sender: String, text: String, type: String = "PERSISTENT") {
        conference(conference).messages.add(mapOf("type" to type, "text" to text, "senderName" to sender, "createDateTime" to Instant.now().toString()))
    }

    private fun conference(id: String) = conferences.getOrPut(id) { Conference() }

    private fun respond(code: Int, body: Any? = null) = MockResponse().setResponseCode(code).apply {
        if (body != null) setHeader("Content-Type", "application/json").setBody(json.toJson(body))
    }

    private fun text(code: Int, body: String) = MockResponse().setResponseCode(code).setBody(body)

    @Synchronized private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        val body = request.body.readUtf8()
        val parsed = if (body.isBlank()) null else json.fromJson(body)
        return when {
            path.startsWith("/go/") -> shortLinks[path.removePrefix("/go/")]
                ?.let { MockResponse().setResponseCode(302).setHeader("Location", it) } ?: respond(404)
            path.startsWith("/vsis/v3/") -> vsis(request, url.pathSegments.drop(2), parsed)
            path == "/e911/v1/e911/vvc/addressValidation" -> validateAddress(parsed as Map<*, *>)
            path == "/e911/v1/e911/vvc/emergencyContact" -> emergencyContact(parsed as Map<*, *>)
            path == "/location/v1/fuzzySearch" ->
                if (request.getHeader("Referer").isNullOrBlank()) respond(400) else fuzzySearch(parsed as Map<*, *>)
            path == "/log/v1/events" && request.method == "POST" -> {
                (parsed as List<*>).forEach { metricEvents.add(it as Map<String, Any?>) }
                respond(200, parsed.map { (it as Map<*, *>)["id"] })
            }
            path == PULSE_TRACES && request.method == "POST" -> {
                val session = request.getHeader("Cookie")?.substringAfter("pulse_session=", "")?.substringBefore(';')
                pulseTraces.add((parsed as Map<String, Any?>) + ("cookieSession" to session))
                respond(200, mapOf("accepted" to true))
            }
            path.startsWith("/config/") && request.method == "PUT" -> { config[path] = body; respond(200, true) }
            path.startsWith("/config/") -> config[path]?.let { respond(200, mapOf("key" to path, "value" to it)) } ?: respond(404)
            else -> respond(404)
        }
    }

    // ---- VSIS v3 ----

    private fun vsis(request: RecordedRequest, p: List<String>, body: Any?): MockResponse {
        val method = request.method ?: ""
        val query = request.requestUrl!!
        if (p == listOf("appointments", "status")) return appointmentStatus(query.queryParameter("alias"),
            query.queryParameter("type"), query.queryParameter("pin"), query.queryParameter("appointmentId"), query.queryParameter("appointmentSetId"))
        // Disconnect events carry only the Referer; every other call needs the session token.
        if (p.lastOrNull() != "disconnectEvent" && request.getHeader("x-vmrsession-token").isNullOrBlank()) return respond(401)
        if (p == listOf("conferences", "invitations") && method == "POST") return invite(body as Map<*, *>)
        if (p.size < 3 || p[0] != "conferences") return respond(404)
        val conf = conference(p[1])
        val rest = p.drop(2)
        val pin = query.queryParameter("conference-pin")
        return when {
            rest == listOf("locations") -> respond(200, conf.locations.map { (id, address) -> locationResult(id, address) })
            rest.size == 2 && rest[0] == "locations" && method == "PUT" -> {
                val address = (body as Map<*, *>)["address"] as Map<String, Any?>
                conf.locations[rest[1]] = address
                respond(200, locationResult(rest[1], address))
            }
            rest.size == 2 && rest[0] == "locations" ->
                conf.locations[rest[1]]?.let { respond(200, locationResult(rest[1], it)) } ?: respond(204)
            rest.size == 3 && rest[0] == "locations" && rest[2] == "deleteRequest" -> respond(200, conf.locations.remove(rest[1]) != null)
            rest == listOf("sessions", "hosts") || rest == listOf("sessions", "guests") -> {
                // Only a host of the conference may list its sessions.
                val host = conf.hosts[query.queryParameter("host-session-id")]
                if (host == null || host.pin != query.queryParameter("host-conference-pin")) respond(403)
                else if (rest[1] == "hosts") respond(200, conf.hosts.values.map { it.fields })
                else respond(200, conf.guests.map { (id, s) -> guestResult(id, s) })
            }
            rest.size < 3 || rest[0] != "sessions" -> respond(404)
            else -> session(conf, p[1], rest[1], rest[2], rest.drop(3), method, pin, body, query.queryParameter("in-waiting-room"))
        }
    }

    private fun session(
        conf: Conference, conferenceId: String, role: String, id: String, action: List<String>,
        method: String, pin: String?, body: Any?, inWaitingRoom: String?,
    ): MockResponse {
        val sessions = when (role) { "hosts" -> conf.hosts; "guests" -> conf.guests; else -> return respond(404) }
        if (action.isEmpty() && method == "PUT") {
            val session = Session(body as Map<String, Any?>)
            sessions[id] = session
            return respond(200, if (role == "hosts") session.fields else guestResult(id, session))
        }
        val session = sessions[id] ?: return respond(404)
        // Hosts give their PIN on every call but the registration; guests give it with heartbeats and signals.
        if (pin != null && pin != session.pin || role == "hosts" && pin == null) return respond(403)
        return when {
            action.isEmpty() && method == "GET" -> respond(200, if (role == "hosts") session.fields else guestResult(id, session))
            action == listOf("heartbeat") && method == "PATCH" -> {
                session.heartbeats++
                session.inWaitingRoom = inWaitingRoom?.toBoolean()
                respond(200, mapOf("sessionId" to id, "heartbeats" to session.heartbeats, "inWaitingRoom" to session.inWaitingRoom))
            }
            action == listOf("disconnectEvent") && method == "POST" -> {
                sessions.remove(id)
                if (role == "guests") conf.locations.remove(id)
                text(200, "$role session $id disconnected")
            }
            action == listOf("signals") && role == "guests" && method == "PATCH" -> {
                session.signal = (body as Map<*, *>)["silentSignal"] == true
                respond(200, true)
            }
            action == listOf("signals") && role == "hosts" && method == "GET" -> respond(200, mapOf("conferenceId" to conferenceId,
                "signals" to conf.guests.map { (guestId, guest) -> mapOf("sessionId" to guestId, "silentSignal" to guest.signal) }))
            action == listOf("messages") && role == "guests" && method == "GET" -> respond(200, mapOf("conferenceId" to conferenceId,
                "messages" to conf.messages, "lastUpdated" to (conf.messages.lastOrNull()?.get("createDateTime") ?: "")))
            else -> respond(404)
        }
    }

    private fun guestResult(id: String, s: Session) = mapOf("status" to 200, "patientSessionId" to id,
        "appName" to s.fields["appName"], "appVersion" to s.fields["appVersion"])

    private fun locationResult(id: String, address: Map<String, Any?>) = mapOf("status" to 200, "patientSessionId" to id, "address" to address)

    private fun invite(request: Map<*, *>): MockResponse {
        val conf = conferences[request["conferenceId"] as? String] ?: return respond(404)
        if (conf.hosts.values.none { it.pin == request["hostPin"] }) return respond(403)
        if (request.str("email").isEmpty() && request.str("phone").isEmpty()) return respond(400)
        invitations.add(request as Map<String, Any?>)
        return respond(200, true)
    }

    private fun appointmentStatus(alias: String?, type: String?, pin: String?, id: String?, setId: String?): MockResponse {
        fun pinOf(room: Room) = if (type.equals("HOST", true)) room.hostPin else room.guestPin
        val room = rooms[alias]
        val appointment = appointments.values.firstOrNull { it.alias == alias && (it.id == id || !setId.isNullOrEmpty() && it.setId == setId) }
        val status = when {
            room == null || pinOf(room) != pin -> "INVALID_CONFERENCE"
            appointment == null -> "APPT_NOT_FOUND"
            appointment.cancelled -> "CANCELLED"
            appointment.movedTo != null -> "MOVED"
            appointment.endsAt.isBefore(Instant.now()) -> "EXPIRED"
            else -> "VALID"
        }
        val moved = appointment?.movedTo?.takeIf { status == "MOVED" }?.let { rooms[it] }
        return respond(200, mapOf("status" to status, "virtualMeetingRoom" to moved?.let { mapOf("alias" to it.alias, "pin" to pinOf(it)) }))
    }

    // ---- E911 ----

    private fun Map<*, *>.str(key: String) = this[key]?.toString()?.trim() ?: ""

    /** The known place at this address, compared without case and on the five-digit ZIP code. */
    private fun placeOf(a: Map<*, *>) = places.firstOrNull {
        it.houseNumber == a.str("houseNumber") && it.streetName.equals(a.str("streetName"), true) &&
            it.city.equals(a.str("city"), true) && it.state.equals(a.str("state"), true) && it.zipCode == a.str("zipCode").take(5)
    }

    private fun missingFields(a: Map<*, *>) = listOf("houseNumber", "streetName", "city", "state", "zipCode").any { a.str(it).isEmpty() }

    private fun validateAddress(address: Map<*, *>): MockResponse {
        if (missingFields(address)) return respond(400, mapOf("status" to 400, "message" to "Missing required fields", "westErrorKey" to "missing_required_fields"))
        val result = when {
            address.str("country").ifEmpty { "USA" } != "USA" -> "not_in_coverage"
            placeOf(address) == null -> "invalid_address"
            else -> "success"
        }
        if (result == "success") validatedAddresses.add(address as Map<String, Any?>)
        return respond(200, mapOf("status" to 0, "message" to result.replace('_', ' '), "westErrorKey" to result))
    }

    private fun emergencyContact(contact: Map<*, *>): MockResponse {
        val place = placeOf(contact)
        if (missingFields(contact)) return respond(400, mapOf("status" to 400, "message" to "Missing required fields", "westErrorKey" to "missing_required_fields"))
        // A handled request that finds no emergency number for this address or callback number answers a non-zero status.
        if (contact.str("callbackNumber").filter { it.isDigit() }.length != 10 || place == null) {
            return respond(200, mapOf("status" to 1, "message" to "Address or callback number not valid", "westErrorKey" to "input_invalid"))
        }
        // A handled request answers status 0 and message "success", as the E911 form reads them.
        return respond(200, mapOf("status" to 0, "message" to "success", "westErrorKey" to "success",
            "transferNumber" to place.psapNumber))
    }

    // ---- location search ----

    private fun fuzzySearch(request: Map<*, *>): MockResponse {
        val started = System.nanoTime()
        val query = request.str("query")
        val params = request["searchParameters"] as? Map<*, *> ?: emptyMap<String, Any?>()
        val lat = (params["lat"] as? Number)?.toDouble()
        val lon = (params["lon"] as? Number)?.toDouble()
        val tokens = query.lowercase().split(Regex("[\\s,]+")).filter { it.isNotEmpty() }
        // Every word of the query must start a word of the address (or, the last one while typing, part of it).
        val matches = places.mapNotNull { place ->
            val words = place.freeform.lowercase().split(Regex("[\\s,]+"))
            val exact = tokens.count { t -> words.any { it == t } }
            val ok = tokens.isNotEmpty() && tokens.all { t -> words.any { it.startsWith(t) } }
            if (!ok) null else Triple(place, exact + tokens.size.toDouble(), if (lat != null && lon != null) distance(lat, lon, place.lat, place.lon) else null)
        }.sortedWith(compareByDescending<Triple<Place, Double, Double?>> { it.second }.thenBy { it.third ?: 0.0 })
        val countries = params.str("countrySet").ifEmpty { "US" }.split(',')
        val inCountry = if ("US" in countries) matches else emptyList()
        val offset = (params["ofs"] as? Number)?.toInt() ?: 0
        val page = inCountry.drop(offset).take((params["limit"] as? Number)?.toInt() ?: 10)
        val summary = mapOf("query" to query, "queryType" to "NON_NEAR", "queryTime" to (System.nanoTime() - started) / 1_000_000,
            "numResults" to page.size, "offset" to offset, "totalResults" to inCountry.size, "fuzzyLevel" to 1,
            "geoBias" to if (lat != null && lon != null) mapOf("lat" to lat, "lon" to lon) else null, "queryIntent" to null)
        return respond(200, mapOf("summary" to summary, "results" to page.map { (place, score, dist) ->
            mapOf("type" to "Point Address", "id" to "${place.zipCode}-${place.houseNumber}", "score" to score, "dist" to dist,
                "position" to mapOf("lat" to place.lat, "lon" to place.lon),
                "address" to mapOf("streetNumber" to place.houseNumber, "streetName" to place.streetName, "municipality" to place.city, "localName" to place.city,
                    "countrySubdivision" to place.state, "postalCode" to place.zipCode, "countryCode" to "US", "country" to "United States",
                    "countryCodeISO3" to "USA", "freeformAddress" to place.freeform))
        }))
    }

    /** Great-circle distance in metres. */
    private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 6_371_000 * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    companion object {
        const val CONSUL_VALUES = "/config/v1/vvc-android/v1/consul-values"
        const val VET_VARIABLES = "/config/v1/common/v1/vet-variables"
        const val FEATURE_VERSIONS = "/config/v1/common/v1/feature-version-awareness"
        const val PULSE_TRACES = "/pulse/v1/traces"
    }
}
