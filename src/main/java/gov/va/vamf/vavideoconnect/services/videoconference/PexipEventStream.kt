package gov.va.vamf.vavideoconnect.services.videoconference

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Reads the conference's server-sent event stream and emits each event until the stream ends,
 * fails, or the collecting scope is cancelled. An event is a block of "id:", "event:" and "data:"
 * lines ended by a blank line; several data lines are joined with newlines. Data that is not a
 * JSON object (an array, null, or nothing) gives an empty data object.
 */
internal suspend fun CoroutineScope.collectEvents(api: PexipApi, collector: FlowCollector<PexipEvent>) {
    val connection = api.getStreamConnection("https://${api.host}/${api.baseUri}/${api.conference}/events")
    // A blocking read does not notice cancellation, so the connection is closed to end it.
    val closer = launch {
        try {
            awaitCancellation()
        } finally {
            connection.disconnect()
        }
    }
    try {
        val reader = withContext(Dispatchers.IO) { connection.inputStream.bufferedReader() }
        var id = ""
        var name = ""
        val data = StringBuilder()
        while (isActive) {
            val line = withContext(Dispatchers.IO) { reader.readLine() } ?: break
            if (line.isEmpty()) {
                if (name.isNotEmpty()) {
                    val json = runCatching { JsonParser.parseString(data.toString()) }.getOrNull()
                    collector.emit(PexipEvent(id, name, json as? JsonObject ?: JsonObject()))
                }
                name = ""
                data.clear()
                continue
            }
            val field = line.substringBefore(':')
            val value = line.substringAfter(':', "").removePrefix(" ")
            when (field) {
                "id" -> id = value
                "event" -> name = value
                "data" -> data.append(if (data.isEmpty()) value else "\n$value")
            }
        }
    } catch (e: IOException) {
        Timber.tag("PexipEventStream").d("event stream ended: ${e.message}")
    } finally {
        closer.cancel()
    }
}
