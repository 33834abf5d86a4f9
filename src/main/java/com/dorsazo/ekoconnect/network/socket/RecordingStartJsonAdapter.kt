/*
 * Converts RecordingStart to and from a JSON object keyed by duration, using a boxed nullable
 * Float adapter. Each key that is read clears a bit in a mask. Any bit left set sends construction
 * through the default-argument constructor, so the declared default applies.
 */
package com.dorsazo.ekoconnect.network.socket

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RecordingStartJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RecordingStart>() {
    private val options: JsonReader.Options = JsonReader.Options.of("duration")

    /**
     * javaObjectType yields java.lang.Float, which matches the nullable property.
     */
    private val nullableFloatAdapter: JsonAdapter<Float?> = moshi.adapter(Float::class.javaObjectType,
            emptySet(), "duration")

    @Volatile
    private var constructorRef: Constructor<RecordingStart>? = null

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("RecordingStart").append(')')
    }

    override fun fromJson(reader: JsonReader): RecordingStart {
        var duration: Float? = null
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    duration = nullableFloatAdapter.fromJson(reader)
                    mask0 = mask0 and (1).inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: with duration absent, mask0 stays -1, so the default constructor sees bit 0 set
        // and duration becomes 0F; an explicit JSON null clears the bit instead and yields null.
        if (mask0 == (1).inv()) {
            return RecordingStart(
              duration = duration
            )
        }
        // The signature is boxed Float, then the int mask, then the marker, which is passed as
        // null below.
        val localConstructor: Constructor<RecordingStart> = this.constructorRef ?:
                RecordingStart::class.java.getDeclaredConstructor(Float::class.javaObjectType,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it
        }
        return localConstructor.newInstance(
            duration,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: RecordingStart?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("duration")
        nullableFloatAdapter.toJson(writer, value_.duration)
        writer.endObject()
    }
}
