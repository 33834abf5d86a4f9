/*
 * Converts WebSocketMessage to and from JSON with the keys action_type, action_data and timestamp.
 * Both string fields share one adapter, and action_data goes through Moshi's adapter for Any, so
 * its value can be an object, an array or a scalar. Reading clears one bit in mask0 for each key
 * it sees and picks a constructor from the result. Writing always emits all three keys in that
 * fixed order.
 */
package com.dorsazo.ekoconnect.network.socket

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class WebSocketMessageJsonAdapter(
    moshi: Moshi
) : JsonAdapter<WebSocketMessage>() {
    /**
     * The order of these names fixes the selectName results 0, 1 and 2 handled below; any other
     * key yields -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("action_type", "action_data",
            "timestamp")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "requestedActionType")

    private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, emptySet(),
            "message")

    /**
     * Cached after the first lookup; concurrent first reads may each look it up, and the last one
     * stored is kept.
     */
    @Volatile
    private var constructorRef: Constructor<WebSocketMessage>? = null

    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("WebSocketMessage").append(')')
    }

    override fun fromJson(reader: JsonReader): WebSocketMessage {
        var requestedActionType: String? = null
        var message: Any? = null
        var timestamp: String? = null
        // Bits 0, 1 and 2 stand for action_type, action_data and timestamp; each bit is cleared
        // when its key is read, even if the value is null.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    requestedActionType = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1).inv()
                }
                1 -> {
                    message = nullableAnyAdapter.fromJson(reader)
                    mask0 = mask0 and (2).inv()
                }
                2 -> {
                    timestamp = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (4).inv()
                }
                -1 -> {
                    // Unknown keys are skipped together with their values, so extra fields do not
                    // stop parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // ~7 means all three keys appeared. Example: if only action_type was read, mask0 is -2,
        // bits 1 and 2 stay set, and the default-argument path runs.
        if (mask0 == (7).inv()) {
            return WebSocketMessage(
              requestedActionType = requestedActionType,
              message = message,
              timestamp = timestamp
            )
        }
        // The signature must match Kotlin's default-argument constructor: the three fields, the
        // int mask, then the marker, which is passed as null.
        val localConstructor: Constructor<WebSocketMessage> = this.constructorRef ?:
                WebSocketMessage::class.java.getDeclaredConstructor(String::class.java,
                Any::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it
        }
        return localConstructor.newInstance(
            requestedActionType,
            message,
            timestamp,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: WebSocketMessage?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("action_type")
        nullableStringAdapter.toJson(writer, value_.requestedActionType)
        writer.name("action_data")
        nullableAnyAdapter.toJson(writer, value_.message)
        writer.name("timestamp")
        nullableStringAdapter.toJson(writer, value_.timestamp)
        writer.endObject()
    }
}
