/*
 * Reads and writes LiveStreamData as a JSON object with seven keys, using one adapter per value
 * shape. These are a short array for audio, an array of short arrays for ECG, a boxed Int for seq,
 * and one string adapter shared by the other four keys. fromJson tracks the keys it finds in a bit
 * mask. With all seven present, it calls the primary constructor; otherwise it uses the cached
 * default-argument constructor so that absent properties take their defaults. toJson writes every
 * key in option order and throws on a null object.
 */
package com.dorsazo.ekoconnect.network.socket

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * {@code nonnull} {@link com.squareup.moshi.JsonAdapter } for {@link LiveStreamData}.
 */
public class LiveStreamDataJsonAdapter(moshi: Moshi) : JsonAdapter<LiveStreamData>() {
    /**
     * Option indices 0 to 6 pair with mask bits 0x01 to 0x40 and with the when branches below, so
     * these three must be changed together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("audio", "ECG", "heart_rate",
            "position", "posture", "seq", "audio_type")

    private val nullableShortArrayAdapter: JsonAdapter<ShortArray?> =
            moshi.adapter(ShortArray::class.java, emptySet(), "audio")

    /**
     * Types.arrayOf builds the array type for Array<ShortArray>, so Moshi returns an outer array
     * adapter whose elements are decoded by a ShortArray adapter.
     */
    private val nullableArrayOfShortArrayAdapter: JsonAdapter<Array<ShortArray>?> =
            moshi.adapter(Types.arrayOf(ShortArray::class.java), emptySet(), "ECG")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "heartRate")

    /**
     * Int::class.javaObjectType asks for java.lang.Integer, so a JSON null reads as null instead
     * of failing as a primitive int would.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "seq")

    @Volatile
    private var constructorRef: Constructor<LiveStreamData>? = null

    public override fun fromJson(reader: JsonReader): LiveStreamData {
        // The mask starts with all bits set, and each branch clears its property's bit once the
        // key is read, even if the value is JSON null.
        var mask = -1
        var audio: ShortArray? = null
        var ECG: Array<ShortArray>? = null
        var heartRate: String? = null
        var position: String? = null
        var posture: String? = null
        var seq: Int? = null
        var audioType: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    audio = nullableShortArrayAdapter.fromJson(reader)
                    mask = mask and 0x00000001.inv()
                }
                1 -> {
                    ECG = nullableArrayOfShortArrayAdapter.fromJson(reader)
                    mask = mask and 0x00000002.inv()
                }
                2 -> {
                    heartRate = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x00000004.inv()
                }
                3 -> {
                    position = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x00000008.inv()
                }
                4 -> {
                    posture = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x00000010.inv()
                }
                5 -> {
                    seq = nullableIntAdapter.fromJson(reader)
                    mask = mask and 0x00000020.inv()
                }
                6 -> {
                    audioType = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x00000040.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // An unknown key's value is skipped whole, nested arrays included, so extra
                    // keys do not stop parsing.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xffffff80 is -1 with the low seven bits cleared, so it matches only when all seven keys
        // were seen. For example, a message without seq leaves bit 0x20 set, giving 0xffffffa0, so
        // the reflective path runs and seq takes its default.
        return if (mask == 0xffffff80.toInt()) {
            LiveStreamData(
                    audio = audio,
                    ECG = ECG,
                    heartRate = heartRate,
                    position = position,
                    posture = posture,
                    seq = seq,
                    audioType = audioType
            )
        } else {
            // The parameter list follows the property order, with seq typed as Integer because it
            // is nullable. It ends with the Int mask and the marker that Kotlin's default-argument
            // constructor takes.
            val localConstructor: Constructor<LiveStreamData>? = this.constructorRef ?:
            LiveStreamData::class.java.getDeclaredConstructor(ShortArray::class.java,
                    Array<ShortArray>::class.java, String::class.java, String::class.java,
                    String::class.java, Integer::class.java, String::class.java,
                    Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it }
            // The marker is passed as null. The set mask bits make the constructor ignore the
            // nulls passed for those properties and use their declared defaults.
            localConstructor!!.newInstance(
                    audio,
                    ECG,
                    heartRate,
                    position,
                    posture,
                    seq,
                    audioType,
                    mask,
                    null
                    )
        }
    }

    public override fun toJson(writer: JsonWriter, value_: LiveStreamData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("audio")
        nullableShortArrayAdapter.toJson(writer, value_.audio)
        writer.name("ECG")
        nullableArrayOfShortArrayAdapter.toJson(writer, value_.ECG)
        writer.name("heart_rate")
        nullableStringAdapter.toJson(writer, value_.heartRate)
        writer.name("position")
        nullableStringAdapter.toJson(writer, value_.position)
        writer.name("posture")
        nullableStringAdapter.toJson(writer, value_.posture)
        // A null seq goes through the boxed Int adapter, which writes JSON null instead of
        // throwing.
        writer.name("seq")
        nullableIntAdapter.toJson(writer, value_.seq)
        writer.name("audio_type")
        nullableStringAdapter.toJson(writer, value_.audioType)
        writer.endObject()
    }

    /**
     * Capacity 36 is the exact length: 21 for the prefix, 14 for LiveStreamData and 1 for the
     * closing parenthesis.
     */
    public override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("LiveStreamData").append(')')
    }
}
