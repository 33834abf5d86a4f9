/*
 * Converts CreateRecordingRequest to and from JSON with Moshi. Reading fills locals from known
 * keys, skips unknown ones and tracks absent defaulted fields in a bitmask. The plain constructor
 * is used only when both defaulted fields were read; otherwise a reflective defaults constructor
 * is used.
 */
package com.dorsazo.ekoconnect.recording.dto

import com.dorsazo.ekoconnect.device.ECDevice
import com.dorsazo.ekoconnect.network.response.ECRecordingPosition
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CreateRecordingRequestJsonAdapter(moshi: Moshi) : JsonAdapter<CreateRecordingRequest>() {

    /**
     * Key order sets the indexes selectName returns: position 0, device 1, duration 2, initialANC
     * 3.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "position",
        "device",
        "duration",
        "initialANC"
    )

    // NOTE: skip moshi compile error
    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    private val eCRecordingPositionAdapter: JsonAdapter<ECRecordingPosition> =
        moshi.adapter(ECRecordingPosition::class.java, emptySet(), "position")

    // NOTE: skip moshi compile error
    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    private val eCDeviceAdapter: JsonAdapter<ECDevice> =
        moshi.adapter(ECDevice::class.java, emptySet(), "device")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "duration")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "initialANC")

    /**
     * Volatile so a constructor cached by one thread is visible to others; threads that race here
     * each look up the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<CreateRecordingRequest>? = null

    override fun toString(): String = "GeneratedJsonAdapter(CreateRecordingRequest)"
    override fun fromJson(reader: JsonReader): CreateRecordingRequest {
        // All bits start set. Bit 2 is cleared when duration is read and bit 3 when initialANC is
        // read, so any bit still set tells the defaults constructor to apply that Kotlin default.
        var mask0 = -1
        // These placeholders reach the constructor only when their mask bit is still set, so the
        // values themselves are ignored.
        var duration: Int? = 0
        var initialANC: Boolean? = false
        var position: ECRecordingPosition? = null
        var device: ECDevice? = null
        reader.beginObject()
        loop@while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    // An explicit JSON null for any field throws, rather than falling back to a
                    // default.
                    position = eCRecordingPositionAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "position", "position", reader
                    )
                }
                1 -> {
                    device = eCDeviceAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "device", "device", reader
                    )
                }
                2 -> {
                    duration = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "duration", "duration", reader
                    )
                    mask0 = mask0 and (1 shl 2).inv()
                }
                3 -> {
                    initialANC = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "initialANC", "initialANC", reader
                    )
                    mask0 = mask0 and (1 shl 3).inv()
                }
                -1 -> {
                    // Unknown keys are consumed along with their values, so extra fields do not
                    // stop parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Both defaulted properties were present, so the primary constructor can be used directly
        if (mask0 == (1 shl 2).inv() and (1 shl 3).inv()) {
            // Both casts succeed here because both fields were read as non-null.
            return CreateRecordingRequest(position = position ?: throw Util.missingProperty("position", "position", reader),device = device ?: throw Util.missingProperty("device", "device", reader), duration = duration as Int, initialANC = initialANC as Boolean)
        }
        // The signature is the four properties plus an Int mask and a marker parameter. It is
        // looked up once and then cached.
        val localConstructor: Constructor<CreateRecordingRequest> = this.constructorRef
            ?: CreateRecordingRequest::class.java.getDeclaredConstructor(
                ECRecordingPosition::class.java,
                ECDevice::class.java,
                Int::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also {
                this.constructorRef = it
            }
        // A missing position or device still throws. mask0 selects which defaults apply, and null
        // fills the marker slot.
        return localConstructor.newInstance(position ?: throw Util.missingProperty("position", "position", reader), device ?: throw Util.missingProperty("device", "device", reader), duration, initialANC, mask0, null)
    }

    /**
     * Every field is written each time, including ones that equal their defaults. A null value
     * throws, as the message says.
     */
    override fun toJson(writer: JsonWriter, value: CreateRecordingRequest?) {
        // NOTE: skip compile error
        val notNullValue = value ?: throw NullPointerException(
            "value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("position")
        eCRecordingPositionAdapter.toJson(writer, notNullValue.position)
        writer.name("device")
        eCDeviceAdapter.toJson(writer, notNullValue.device)
        writer.name("duration")
        intAdapter.toJson(writer, notNullValue.duration)
        writer.name("initialANC")
        booleanAdapter.toJson(writer, notNullValue.initialANC)
        writer.endObject()
    }
}
