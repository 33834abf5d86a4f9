/*
 * Converts RecordingMetadata to and from a JSON object with Moshi, one key per property. fromJson
 * reads keys in any order into locals and clears one bit of a mask for each key it sees. When all
 * nine keys appeared, it builds the object through the plain constructor. Otherwise it uses the
 * defaults constructor and passes the mask, so absent properties take their declared defaults.
 * toJson writes the nine keys in declaration order through three shared nullable adapters, and the
 * defaults constructor is looked up on the first partial object and then kept.
 */
package com.dorsazo.ekoconnect.recording.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class RecordingMetadataJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<RecordingMetadata>() {
    // Cached defaults constructor, resolved on first use
    @Volatile
    private var constructorRef: Constructor<RecordingMetadata>? = null

    /**
     * One nullable String adapter serves all six String properties; the name passed is just the
     * first property that uses it.
     */
    private var nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter<String?>(
            String::class.java,
            emptySet(),
            "hardwareType",
        )

    /**
     * Int::class.javaObjectType asks for the boxed Integer adapter, so a JSON null decodes to null
     * instead of failing as a primitive would.
     */
    private var nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter<Int?>(
            Int::class.javaObjectType,
            emptySet(),
            "mainsFilter",
        )

    /**
     * Shared by activeNoiseCancellationEnabled and flipECG, and boxed for the same reason as the
     * Int adapter.
     */
    private var nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter<Boolean?>(
            Boolean::class.javaObjectType,
            emptySet(),
            "activeNoiseCancellationEnabled",
        )
    /**
     * The position of each name here is both its case number in fromJson and the bit (1 shl
     * position) it clears, so the order must follow the constructor parameters.
     */
    private var options =
        JsonReader.Options.of(
            "hardware_type",
            "generation",
            "firmware_revision",
            "client_platform",
            "client_app_name",
            "mains_filter",
            "active_noise_cancellation_enabled",
            "client_os_version",
            "flip_ecg",
        )

    override fun fromJson(reader: JsonReader): RecordingMetadata? {
        var result: RecordingMetadata? = null
        reader.beginObject()
        // Starts with every bit set, and bit i stays set until the key at options position i is
        // read. A key that is present clears its bit even when its value is a JSON null, and a
        // repeated key overwrites the local with its last value.
        var localStartBit = -1

        var localHardwareType: String? = null
        var localGeneration: String? = null
        var localFirmwareRevision: String? = null
        var localClientPlatform: String? = null
        var localClientAppName: String? = null
        var localMainsFilter: Int? = null
        var localActiveNoiseCancellationEnabled: Boolean? = null
        var localClientOSVersion: String? = null
        var localFlipECG: Boolean? = null
        while (reader.hasNext()) {
            // selectName returns the matching options position, or -1 for any name not in the
            // list.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    localHardwareType = nullableStringAdapter.fromJson(reader)
                    localStartBit = localStartBit and 1.inv()
                }

                1 -> {
                    localGeneration = nullableStringAdapter.fromJson(reader)
                    localStartBit = localStartBit and 2.inv()
                }

                2 -> {
                    localFirmwareRevision = nullableStringAdapter.fromJson(reader)
                    localStartBit = localStartBit and 4.inv()
                }

                3 -> {
                    localClientPlatform = nullableStringAdapter.fromJson(reader)
                    localStartBit = localStartBit and 8.inv()
                }

                4 -> {
                    localClientAppName = nullableStringAdapter.fromJson(reader)
                    localStartBit = localStartBit and 16.inv()
                }

                5 -> {
                    localMainsFilter = nullableIntAdapter.fromJson(reader)
                    localStartBit = localStartBit and 32.inv()
                }

                6 -> {
                    localActiveNoiseCancellationEnabled = nullableBooleanAdapter.fromJson(reader)
                    localStartBit = localStartBit and 64.inv()
                }

                7 -> {
                    localClientOSVersion = nullableStringAdapter.fromJson(reader)
                    localStartBit = localStartBit and 128.inv()
                }

                8 -> {
                    localFlipECG = nullableBooleanAdapter.fromJson(reader)
                    localStartBit = localStartBit and 256.inv()
                }
            }
        }

        reader.endObject()

        // Nine keys clear the low nine bits: -1 and not 511 equals -512, so this branch means
        // every property came from the JSON.
        if (localStartBit == -512) {
            result =
                RecordingMetadata(
                    hardwareType = localHardwareType,
                    generation = localGeneration,
                    firmwareRevision = localFirmwareRevision,
                    clientPlatform = localClientPlatform,
                    clientAppName = localClientAppName,
                    mainsFilter = localMainsFilter,
                    activeNoiseCancellationEnabled = localActiveNoiseCancellationEnabled,
                    clientOSVersion = localClientOSVersion,
                    flipECG = localFlipECG,
                )
        } else {
            // Example: if only generation and flip_ecg are present, the mask is -1 - 2 - 256 =
            // -259, and the seven bits still set make the defaults constructor use the declared
            // defaults for the other properties. Its signature is the nine property types, then an
            // Int mask and the marker type.
            val localConstructor =
                constructorRef ?: RecordingMetadata::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Int::class.javaObjectType,
                    Boolean::class.javaObjectType,
                    String::class.java,
                    Boolean::class.javaObjectType,
                    Int::class.java,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { constructorRef = it }
            // The trailing null fills the marker parameter, and the locals for absent keys are
            // ignored because their mask bits are still set.
            result =
                localConstructor.newInstance(
                    localHardwareType, // hardwareType
                    localGeneration, // generation
                    localFirmwareRevision, // firmwareRevision
                    localClientPlatform, // clientPlatform
                    localClientAppName, // clientAppName
                    localMainsFilter, // mainsFilter
                    localActiveNoiseCancellationEnabled, // activeNoiseCancellationEnabled
                    localClientOSVersion, // clientOSVersion
                    localFlipECG, // flipECG
                    localStartBit,
                    null,
                )
        }
        return result
    }

    override fun toJson(
        writer: JsonWriter,
        value: RecordingMetadata?,
    ) {
        // A null RecordingMetadata can only be written through a nullSafe wrapper; called
        // directly, a null value fails at once.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Null properties reach writer.nullValue through the nullable adapters, so whether their
        // keys appear depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("hardware_type")
        nullableStringAdapter.toJson(writer, value.hardwareType)
        writer.name("generation")
        nullableStringAdapter.toJson(writer, value.generation)
        writer.name("firmware_revision")
        nullableStringAdapter.toJson(writer, value.firmwareRevision)
        writer.name("client_platform")
        nullableStringAdapter.toJson(writer, value.clientPlatform)
        writer.name("client_app_name")
        nullableStringAdapter.toJson(writer, value.clientAppName)
        writer.name("mains_filter")
        nullableIntAdapter.toJson(writer, value.mainsFilter)
        writer.name("active_noise_cancellation_enabled")
        nullableBooleanAdapter.toJson(writer, value.activeNoiseCancellationEnabled)
        writer.name("client_os_version")
        nullableStringAdapter.toJson(writer, value.clientOSVersion)
        writer.name("flip_ecg")
        nullableBooleanAdapter.toJson(writer, value.flipECG)
        writer.endObject()
    }

    /**
     * Capacity 39 is exactly the length of the text it builds.
     */
    override fun toString(): String =
        buildString(39) {
            append("GeneratedJsonAdapter(").append("RecordingMetadata").append(')')
        }
}
