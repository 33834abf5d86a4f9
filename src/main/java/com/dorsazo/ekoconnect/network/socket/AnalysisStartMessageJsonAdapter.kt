/*
 * Reads and writes AnalysisStartMessage as a JSON object with the keys recording_id and
 * recording_kind. While reading, a bit mask records which keys were present. If both were present,
 * the primary constructor is called. Otherwise, a reflectively found default-argument constructor
 * fills the missing properties with their declared defaults. Writing always emits both keys.
 */
package com.dorsazo.ekoconnect.network.socket

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * {@code nonnull} {@link com.squareup.moshi.JsonAdapter } for {@link AnalysisStartMessage}.
 */
public class AnalysisStartMessageJsonAdapter(moshi: Moshi) :
        JsonAdapter<AnalysisStartMessage>() {
    private val options: JsonReader.Options = JsonReader.Options.of("recording_id",
            "recording_kind")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "recordingId")

    @Volatile
    private var constructorRef: Constructor<AnalysisStartMessage>? = null

    public override fun fromJson(reader: JsonReader): AnalysisStartMessage {
        var recordingId: String? = null
        var kind: String? = null
        // When all bits are set, every property still uses its default. Bit 0 is cleared for
        // recording_id and bit 1 for recording_kind, even when the JSON value is null.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    recordingId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x00000001.inv()
                }
                1 -> {
                    kind = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x00000002.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffffc is -1 with bits 0 and 1 cleared, so it matches only when both keys were read.
        // For example, if only recording_id is present, the mask is 0xfffffffe and the reflective
        // path runs.
        return if (mask == 0xfffffffc.toInt()) {
            AnalysisStartMessage(
                    recordingId = recordingId,
                    kind = kind
            )
        } else {
            // This signature is Kotlin's default-argument constructor: each set bit in the Int
            // selects the declared default for that parameter, and the trailing marker is passed
            // as null.
            val localConstructor: Constructor<AnalysisStartMessage>? = this.constructorRef
                    ?: AnalysisStartMessage::class.java.getDeclaredConstructor(String::class.java,
                            String::class.java, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        this.constructorRef = it
                    }
            localConstructor!!.newInstance(recordingId, kind, mask, null)
        }
    }

    public override fun toJson(writer: JsonWriter, value_: AnalysisStartMessage?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("recording_id")
        nullableStringAdapter.toJson(writer, value_.recordingId)
        writer.name("recording_kind")
        nullableStringAdapter.toJson(writer, value_.kind)
        writer.endObject()
    }

    /**
     * Capacity 42 is 21 for the prefix, plus 20 for AnalysisStartMessage, plus 1 for the closing
     * parenthesis.
     */
    public override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("AnalysisStartMessage").append(')')
    }
}
