/*
 * Converts RecordingFinish to and from a JSON object whose only known key is recording_id. Reading
 * walks the object's keys, stores the id in a local, and records in a bit mask whether the key
 * appeared. The mask then decides which constructor builds the result. Writing always emits the
 * key and passes the id through the nullable string adapter.
 */
package com.dorsazo.ekoconnect.network.socket

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RecordingFinishJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RecordingFinish>() {
    private val options: JsonReader.Options = JsonReader.Options.of("recording_id")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "recordingId")

    /**
     * Cached after the first lookup; concurrent first reads may each look it up, and the last one
     * stored is kept.
     */
    @Volatile
    private var constructorRef: Constructor<RecordingFinish>? = null

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("RecordingFinish").append(')')
    }

    override fun fromJson(reader: JsonReader): RecordingFinish {
        var recordingId: String? = null
        // All bits start set; bit 0 is cleared once recording_id is read, even when its value is
        // null.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    recordingId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1).inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        if (mask0 == (1).inv()) {
            return RecordingFinish(
              recordingId = recordingId
            )
        }
        // If the key was absent, bit 0 is still set, so the Kotlin default-argument constructor
        // takes the declared default null; the trailing null fills its marker slot.
        val localConstructor: Constructor<RecordingFinish> = this.constructorRef ?:
                RecordingFinish::class.java.getDeclaredConstructor(String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it
        }
        return localConstructor.newInstance(
            recordingId,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: RecordingFinish?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("recording_id")
        nullableStringAdapter.toJson(writer, value_.recordingId)
        writer.endObject()
    }
}
