// Stand-in for the stethoscope cloud (integrations, recordings with presigned uploads, analysis, PDF
// and sound, live streams and their WebSocket), which can't be reached from here. It serves on a
// loopback port through MockWebServer and keeps its state in memory: every answer is built from the
// credentials it was given, the recordings and files uploaded to it and the streams opened on it.
// It does no clinical analysis: the analysis it reports only tells whether the uploaded heart sound
// carries a signal.
package cloud

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.sqrt
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString

/**
 * Routes every request through handle: the /uploads, /files, /socket and /streams paths are served
 * without a signature, while /enterprise/api/ calls must carry the API key and an HMAC of path,
 * query and body. A recording can be created only after presign has registered an upload name and
 * at least one file has been PUT under it. Recordings then report URLs only for the channels that
 * were uploaded. A stream's transmission socket marks it open and collects frames and messages
 * until the stream is deleted.
 */
class StethoscopeCloudServer(
    private val apiKey: String,
    private val secret: String,
    /** The authorised actions the integration is granted (the keys of the SDK's action map). */
    private val grantedActions: Set<String> = setOf("recording_create", "stream_create", "analysis", "pdf_v2", "public_url", "sound"),
) {
    class Recording(
        val id: Int, val uuid: String, val fileName: String, val installationId: String?,
        val kind: String?, val position: String?, val stance: String?, val length: Int?, val createdAt: String,
    )

    class Stream(val uuid: String, val user: String, val password: String) {
        @Volatile var open = false
        @Volatile var deleted = false
        val frames = CopyOnWriteArrayList<String>()
        val messages = CopyOnWriteArrayList<String>()
        @Volatile var socket: WebSocket? = null
    }

    private val server = MockWebServer()
    private val json = Moshi.Builder().build().adapter<Map<String, Any?>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    )
    private val nextId = AtomicInteger(1)

    /** Presigned upload names handed out, and the files PUT to them (name -> channel -> bytes). */
    val uploads = ConcurrentHashMap<String, MutableMap<String, ByteArray>>()
    val recordings = CopyOnWriteArrayList<Recording>()
    val streams = ConcurrentHashMap<String, Stream>()

    /** Whether the file store accepts uploads; a PUT is refused while it is false. */
    @Volatile var storageAvailable = true

    val baseUrl: String get() = server.url("/").toString()

    fun start(): StethoscopeCloudServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(java.net.InetAddress.getLoopbackAddress(), 0)
        return this
    }

    fun shutdown() = server.shutdown()

    private fun respond(code: Int, body: Any? = null) = MockResponse().setResponseCode(code).apply {
        if (body != null) setHeader("Content-Type", "application/json").setBody(json.toJson(body as Map<String, Any?>))
    }

    private fun hmac(data: String): String = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
        doFinal(data.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /** The key and the HMAC-SHA256 of path, query and body with the integration's secret. */
    private fun signed(request: RecordedRequest, path: String, body: String): Boolean {
        // The query is signed in its encoded form with a leading "?", so a GET with an empty body
        // signs only the path plus query.
        val query = request.requestUrl?.encodedQuery?.let { "?$it" } ?: ""
        return request.getHeader("Eko-Enterprise-API-Key") == apiKey &&
            request.getHeader("Eko-Enterprise-Signature") == hmac(path + query + body)
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        val method = request.method
        if (path.startsWith("/uploads/") && method == "PUT") return upload(path, request.body.readByteArray())
        if (path.startsWith("/files/") && method == "GET") return file(path)
        // Any path below the uuid reaches the same handler, so the subscription socket also needs
        // the stream's Basic credentials, even though its URL carries none.
        if (path.startsWith("/socket/")) return socket(path.removePrefix("/socket/").substringBefore('/'), request)
        if (path.startsWith("/streams/") && method == "GET") return streams[path.removePrefix("/streams/")]
            ?.let { respond(200, mapOf("uuid" to it.uuid, "live" to it.open, "frames" to it.frames.size)) } ?: respond(404)
        if (!path.startsWith("/enterprise/api/")) return respond(404)

        val body = request.body.readUtf8()
        if (!signed(request, path, body)) {
            return respond(401, mapOf("active" to false, "errors" to listOf("Invalid API key or signature")))
        }
        val route = path.removePrefix("/enterprise/api/")
        return when {
            method == "GET" && route == "v1/integrations" -> respond(200, integration())
            method == "POST" && route == "v2/recordings/presigned_urls" -> presign(body)
            method == "POST" && route == "v1/recordings" -> createRecording(body, request.getHeader("Eko-Enterprise-Endpoint"))
            method == "GET" && route == "v1/recordings/positions" -> positions()
            method == "GET" && route.startsWith("v1/recordings/") -> recordingResource(route.removePrefix("v1/recordings/").split('/'))
            method == "POST" && route == "v1/streams" -> createStream()
            method == "DELETE" && route.startsWith("v1/streams/") -> deleteStream(route.removePrefix("v1/streams/"))
            else -> respond(404, mapOf("errors" to listOf("No route for $method $path")))
        }
    }

    private fun integration(): Map<String, Any?> {
        val urls = mapOf(
            "recording_create" to ("POST" to "/enterprise/api/v1/recordings"),
            "stream_create" to ("POST" to "/enterprise/api/v1/streams"),
        )
        val actions = urls.filterKeys { it in grantedActions }
            .mapValues { (_, v) -> mapOf("method" to v.first, "url" to v.second) }
        return mapOf(
            "active" to true,
            "host_url" to baseUrl,
            "integratee" to mapOf("data" to mapOf(
                "id" to apiKey, "type" to "integratee",
                "attributes" to mapOf("actions" to actions, "active" to true, "id" to 1, "name" to apiKey),
            )),
        )
    }

    /** One upload name per request and a PUT URL for the filtered and unfiltered file of each format. */
    private fun presign(body: String): MockResponse {
        val formats = (json.fromJson(body)?.get("file_formats") as? List<*>)?.map { it.toString() }
            ?: return respond(422, mapOf("errors" to listOf("file_formats missing")))
        val name = "${UUID.randomUUID()}.wav"
        uploads[name] = ConcurrentHashMap()
        val result = mutableMapOf<String, Any?>("filename" to name)
        var ecg = 0
        formats.forEach { format ->
            val channel = if (format == "audio") "audio_0" else "ecg_${ecg++}"
            result["filtered_${channel}_url"] = "${baseUrl}uploads/$name/filtered_$channel"
            result["unfiltered_${channel}_url"] = "${baseUrl}uploads/$name/unfiltered_$channel"
        }
        return respond(200, result)
    }

    private fun upload(path: String, data: ByteArray): MockResponse {
        val (name, channel) = path.removePrefix("/uploads/").split('/')
        val files = uploads[name] ?: return MockResponse().setResponseCode(403)
        if (!storageAvailable) return MockResponse().setResponseCode(503)
        files[channel] = data
        return MockResponse().setResponseCode(200)
    }

    private fun file(path: String): MockResponse {
        val (name, channel) = path.removePrefix("/files/").split('/')
        val data = uploads[name]?.get(channel) ?: return MockResponse().setResponseCode(404)
        return MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(data))
    }

    private fun createRecording(body: String, installationId: String?): MockResponse {
        val request = json.fromJson(body) ?: emptyMap()
        val name = request["amazon_file_name"] as? String
        val files = name?.let { uploads[it] }
        // A name that was presigned but had no file PUT to it gives 422, the same as an unknown
        // name.
        if (files.isNullOrEmpty()) return respond(422, mapOf("errors" to listOf("No files uploaded for $name")))
        val recording = Recording(
            nextId.getAndIncrement(), UUID.randomUUID().toString(), name, installationId,
            request["kind"] as? String, request["position"] as? String, request["stance"] as? String,
            (request["length"] as? Number)?.toInt(), Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(),
        )
        recordings += recording
        return respond(201, mapOf("data" to recordingJson(recording)))
    }

    private fun fileUrl(r: Recording, channel: String) =
        if (uploads[r.fileName]?.containsKey(channel) == true) "${baseUrl}files/${r.fileName}/$channel" else null

    private fun recordingJson(r: Recording): Map<String, Any?> {
        val base = "/enterprise/api/v1/recordings/${r.uuid}"
        val actions = mapOf(
            "analysis" to "$base/analysis", "pdf_v2" to "$base/pdf", "sound" to "$base/sound",
            "public_url" to fileUrl(r, "filtered_audio_0"),
        ).filter { (k, v) -> k in grantedActions && v != null }.mapValues { mapOf("method" to "GET", "url" to it.value) }
        return mapOf(
            "id" to r.id.toString(), "type" to "recording",
            "attributes" to mapOf(
                "amazon_file_name" to r.fileName,
                "amazon_url_audio_filtered" to fileUrl(r, "filtered_audio_0"),
                "amazon_url_ecg_filtered" to fileUrl(r, "filtered_ecg_0"),
                "amazon_url_ecg_1_filtered" to fileUrl(r, "filtered_ecg_1"),
                "amazon_url_ecg_2_filtered" to fileUrl(r, "filtered_ecg_2"),
                "created_at" to r.createdAt,
                "data_types" to uploads[r.fileName]!!.keys.sorted(),
                "endpoint_id" to r.installationId,
                "id" to r.id, "uuid" to r.uuid, "kind" to r.kind, "position" to r.position, "stance" to r.stance,
                "actions" to actions,
            ),
        )
    }

    private fun positions(): MockResponse {
        val heart = listOf("aortic", "pulmonic", "tricuspid", "mitral")
        val list = heart.map { mapOf("kind" to "heart", "position" to it, "label_short" to it.take(1).uppercase(), "label_long" to it.replaceFirstChar(Char::uppercase)) }
        return MockResponse().setHeader("Content-Type", "application/json")
            .setBody(Moshi.Builder().build().adapter(List::class.java).toJson(list))
    }

    private fun recordingResource(parts: List<String>): MockResponse {
        val r = recordings.firstOrNull { it.uuid == parts[0] || it.id.toString() == parts[0] }
            ?: return respond(404, mapOf("data" to null, "errors" to listOf("Recording ${parts[0]} not found")))
        return when (parts.getOrNull(1)) {
            null -> respond(200, mapOf("data" to recordingJson(r)))
            "analysis" -> respond(200, mapOf("analysis" to analysis(r)))
            "sound" -> respond(200, mapOf(
                "sound_url" to fileUrl(r, "filtered_audio_0"),
                "download_sound_url" to fileUrl(r, "unfiltered_audio_0"),
                "image" to "",
            ))
            "pdf" -> MockResponse().setHeader("Content-Type", "application/pdf").setBody(Buffer().write(pdf(r)))
            else -> respond(404)
        }
    }

    /** Only a signal check of the uploaded heart sound: too quiet is a poor signal, else unavailable. */
    private fun analysis(r: Recording): Map<String, Any?> {
        val audio = uploads[r.fileName]?.get("filtered_audio_0") ?: ByteArray(0)
        // The data after a 44-byte RIFF header, or all of it without one, is read as little-endian
        // signed 16-bit samples, and an odd trailing byte is dropped.
        val start = if (audio.size > 44 && String(audio, 0, 4) == "RIFF") 44 else 0
        val count = (audio.size - start) / 2
        var sum = 0.0
        for (i in 0 until count) {
            val s = (audio[start + 2 * i].toInt() and 0xff) or (audio[start + 2 * i + 1].toInt() shl 8)
            sum += s.toDouble() * s
        }
        val poor = count == 0 || sqrt(sum / count) < 50.0
        return mapOf(
            "id" to r.id, "recording_id" to r.id, "created_at" to r.createdAt, "recording_created_at" to r.createdAt,
            "algorithm_version" to "signal-check",
            "classifications" to listOf(mapOf(
                "title" to "Heart Sound Analysis", "rating" to "categoriesunknown",
                "message" to if (poor) "Poor Heart Sound Signal" else "Analysis Unavailable",
            )),
            "errors" to emptyList<String>(),
        )
    }

    /** A one-page PDF naming the recording and its files. */
    private fun pdf(r: Recording): ByteArray {
        val text = "Recording ${r.id} ${r.uuid} ${r.kind ?: ""} ${r.position ?: ""} ${r.createdAt} " +
            uploads[r.fileName]!!.map { "${it.key}:${it.value.size}" }.joinToString(" ")
        val stream = "BT /F1 10 Tf 40 800 Td (${text.replace("(", "").replace(")", "")}) Tj ET"
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${stream.length} >>\nstream\n$stream\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        )
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray()
    }

    private fun createStream(): MockResponse {
        val stream = Stream(UUID.randomUUID().toString(), "stream", UUID.randomUUID().toString())
        streams[stream.uuid] = stream
        val host = baseUrl.removePrefix("http://")
        return respond(201, mapOf(
            "uuid" to stream.uuid,
            "auth_header" to "Basic " + Base64.getEncoder().encodeToString("${stream.user}:${stream.password}".toByteArray()),
            "transmission_socket" to "ws://${stream.user}:${stream.password}@${host}socket/${stream.uuid}/transmit",
            "subscription_socket" to "ws://${host}socket/${stream.uuid}/subscribe",
            "viewing_url" to "${baseUrl}streams/${stream.uuid}",
        ))
    }

    private fun deleteStream(uuid: String): MockResponse {
        val stream = streams[URLDecoder.decode(uuid, "UTF-8")] ?: return respond(404, mapOf("errors" to listOf("No stream $uuid")))
        stream.deleted = true
        stream.socket?.close(1000, "Stream deleted")
        return MockResponse().setResponseCode(204)
    }

    /** The transmission socket: Basic credentials of the stream it was created with. */
    private fun socket(uuid: String, request: RecordedRequest): MockResponse {
        val stream = streams[uuid]?.takeIf { !it.deleted } ?: return MockResponse().setResponseCode(404)
        val expected = "Basic " + Base64.getEncoder().encodeToString("${stream.user}:${stream.password}".toByteArray())
        if (request.getHeader("Authorization") != expected) return MockResponse().setResponseCode(401)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                stream.socket = webSocket
                stream.open = true
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text frames are sorted by whether they contain an "action_type" key, and binary
                // frames always count as messages.
                if (text.contains("\"action_type\"")) stream.messages += text else stream.frames += text
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                stream.messages += bytes.utf8()
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                stream.open = false
                webSocket.close(code, reason)
            }
        })
    }
}
