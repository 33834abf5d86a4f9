/*
 * Converts RecordingPresignedURLRequest to and from a JSON object with the keys "platform" and
 * "file_formats", using Moshi. fromJson walks the object key by key and passes each value to a
 * string or list-of-string adapter from the Moshi instance. toJson writes both keys back in a
 * fixed order.
 */
package com.dorsazo.ekoconnect.recording.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class RecordingPresignedURLRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RecordingPresignedURLRequest>() {
    /**
     * Order matters here: selectName returns 0 for "platform" and 1 for "file_formats", and the
     * branches in fromJson rely on those indexes.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("platform", "file_formats")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "platform")

    private val listOfStringAdapter: JsonAdapter<List<String>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(), "fileFormats")

    override fun toString(): String = buildString(50) {
            append("GeneratedJsonAdapter(").append("RecordingPresignedURLRequest").append(')') }

    override fun fromJson(reader: JsonReader): RecordingPresignedURLRequest {
        var platform: String? = null
        var fileFormats: List<String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // If a key appears twice, the later value overwrites the earlier one, while an
            // explicit JSON null for either key throws instead of being stored.
            when (reader.selectName(options)) {
                0 -> platform = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("platform",
                        "platform", reader)
                1 -> fileFormats = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "fileFormats", "file_formats", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // The missing-key checks run only after the whole object is consumed, so
        // {"platform":"android"} fails below, reporting fileFormats/file_formats.
        reader.endObject()
        return RecordingPresignedURLRequest(
        platform = platform ?: throw Util.missingProperty("platform", "platform", reader),
        fileFormats = fileFormats ?: throw Util.missingProperty("fileFormats", "file_formats",
                reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: RecordingPresignedURLRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Both keys are always written, and the fileFormats property goes out under the JSON name
        // file_formats.
        writer.beginObject()
        writer.name("platform")
        stringAdapter.toJson(writer, value_.platform)
        writer.name("file_formats")
        listOfStringAdapter.toJson(writer, value_.fileFormats)
        writer.endObject()
    }
}
