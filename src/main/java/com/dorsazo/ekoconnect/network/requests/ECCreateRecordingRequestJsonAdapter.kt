/*
 * Reads and writes ECCreateRecordingRequest as a JSON object with six keys, using Moshi adapters
 * for nullable strings, Int and RecordingMetadata. fromJson records which keys appeared in a bit
 * mask. It uses the plain constructor when all six appeared and otherwise the reflective defaults
 * constructor, which is cached after its first lookup. Both paths go through the request's
 * setters, so blank strings become null and a known position can overwrite the parsed kind.
 */
package com.dorsazo.ekoconnect.network.requests

import com.dorsazo.ekoconnect.recording.dto.RecordingMetadata
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ECCreateRecordingRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ECCreateRecordingRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("amazon_file_name",
            "length", "position", "kind", "metadata", "stance")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "fileName")

    private val nullableIntAdapter: JsonAdapter<Int?> =
            moshi.adapter(Int::class.javaObjectType, emptySet(), "length")

    private val nullableRecordingMetadataAdapter: JsonAdapter<RecordingMetadata?> =
            moshi.adapter(RecordingMetadata::class.java, emptySet(), "metadata")

    @Volatile
    private var constructorRef: Constructor<ECCreateRecordingRequest>? = null

    override fun toString(): String = buildString(46) {
        append("GeneratedJsonAdapter(").append("ECCreateRecordingRequest").append(')') }

    override fun fromJson(reader: JsonReader): ECCreateRecordingRequest? {
        // Starts with every bit set, and each key found clears its own bit, from bit 0 for
        // amazon_file_name to bit 5 for stance. A key present with a JSON null still clears its
        // bit.
        var mask0 = -1
        var fileName: String? = null
        var length: Int? = null
        var position: String? = null
        var kind: String? = null
        var metadata: RecordingMetadata? = null
        var stance: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    fileName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    length = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    position = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    kind = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    metadata = nullableRecordingMetadataAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    stance = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                -1 -> {
                    // Names outside options are skipped together with their values, so extra
                    // fields don't fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffffffc0 means the low six bits are all cleared, so every key was present. For
        // example, only length and kind give -1 & ~2 & ~8 = 0xfffffff5, which takes the reflective
        // path.
        return if (mask0 == 0xffffffc0.toInt()) {
            ECCreateRecordingRequest(
                    fileName = fileName,
                    length = length,
                    position = position,
                    kind = kind,
                    metadata = metadata,
                    stance = stance
            )
        } else {
            // The defaults constructor takes the six values, then the mask as a primitive int,
            // then the marker. A set bit tells it to use the declared default for that parameter
            // instead of the passed null. The reference is volatile and filled lazily, so
            // concurrent first calls may each look it up.
            val localConstructor: Constructor<ECCreateRecordingRequest> =
                    this.constructorRef ?: ECCreateRecordingRequest::class.java.getDeclaredConstructor(
                    String::class.java,
                            Int::class.javaObjectType, String::class.java, String::class.java,
                            RecordingMetadata::class.java, String::class.java, Int::class.javaPrimitiveType,
                            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            localConstructor.newInstance(
                    fileName,
                    length,
                    position,
                    kind,
                    metadata,
                    stance,
                    mask0,
                    null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: ECCreateRecordingRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Writes all six keys in a fixed order from the current properties, which already hold the
        // normalized values.
        writer.beginObject()
        writer.name("amazon_file_name")
        nullableStringAdapter.toJson(writer, value_.fileName)
        writer.name("length")
        nullableIntAdapter.toJson(writer, value_.length)
        writer.name("position")
        nullableStringAdapter.toJson(writer, value_.position)
        writer.name("kind")
        nullableStringAdapter.toJson(writer, value_.kind)
        writer.name("metadata")
        nullableRecordingMetadataAdapter.toJson(writer, value_.metadata)
        writer.name("stance")
        nullableStringAdapter.toJson(writer, value_.stance)
        writer.endObject()
    }
}
