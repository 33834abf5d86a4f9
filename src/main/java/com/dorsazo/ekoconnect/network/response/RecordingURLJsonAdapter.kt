/*
 * Converts RecordingURL to and from a JSON object with nine nullable string keys: filename, plus
 * filtered and unfiltered URL keys for audio_0 and for ecg_0 to ecg_2. Reading matches each key
 * against a fixed option table and decodes every value with one shared nullable string adapter. It
 * builds the object only after the closing brace is consumed. Writing emits all nine keys in the
 * same order through that adapter, and it throws on a null RecordingURL unless the adapter is
 * wrapped with nullSafe().
 */
package com.dorsazo.ekoconnect.network.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * {@code nonnull} {@link com.squareup.moshi.JsonAdapter } for {@link RecordingURL}.
 */
public class RecordingURLJsonAdapter(moshi: Moshi) : JsonAdapter<RecordingURL>() {
    /**
     * selectName returns the index into this table, so the when branches in fromJson depend on
     * this order. Inserting a key in the middle shifts every later index.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("filename",
            "filtered_audio_0_url", "unfiltered_audio_0_url", "filtered_ecg_0_url",
            "unfiltered_ecg_0_url", "filtered_ecg_1_url", "unfiltered_ecg_1_url",
            "filtered_ecg_2_url", "unfiltered_ecg_2_url")

    /**
     * One adapter serves all nine fields because each is a nullable string, and a JSON null reads
     * as null. The last argument only names the property in error messages.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "filename")

    public override fun fromJson(reader: JsonReader): RecordingURL {
        // Each local starts as null and is passed to the constructor explicitly, so a key absent
        // from the JSON becomes null and no constructor default applies.
        var filename: String? = null
        var filteredAudioURL: String? = null
        var unfilteredAudioURL: String? = null
        var filteredEcg0URL: String? = null
        var unfilteredEcg0URL: String? = null
        var filteredEcg1URL: String? = null
        var unfilteredEcg1URL: String? = null
        var filteredEcg2URL: String? = null
        var unfilteredEcg2URL: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // If a key appears twice, the later value overwrites the earlier one, so the last
            // occurrence wins.
            when (reader.selectName(options)) {
                0 -> filename = nullableStringAdapter.fromJson(reader)
                1 -> filteredAudioURL = nullableStringAdapter.fromJson(reader)
                2 -> unfilteredAudioURL = nullableStringAdapter.fromJson(reader)
                3 -> filteredEcg0URL = nullableStringAdapter.fromJson(reader)
                4 -> unfilteredEcg0URL = nullableStringAdapter.fromJson(reader)
                5 -> filteredEcg1URL = nullableStringAdapter.fromJson(reader)
                6 -> unfilteredEcg1URL = nullableStringAdapter.fromJson(reader)
                7 -> filteredEcg2URL = nullableStringAdapter.fromJson(reader)
                8 -> unfilteredEcg2URL = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // selectName leaves an unmatched name unread, so both the name and its whole
                    // value must be skipped, including any nested object or array, before hasNext
                    // is checked again.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Arguments bind by position, so this order must follow RecordingURL's constructor
        // parameters.
        return RecordingURL(
                filename,
                filteredAudioURL,
                unfilteredAudioURL,
                filteredEcg0URL,
                unfilteredEcg0URL,
                filteredEcg1URL,
                unfilteredEcg1URL,
                filteredEcg2URL,
                unfilteredEcg2URL)
    }

    public override fun toJson(writer: JsonWriter, value_: RecordingURL?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Every key is written even when its value is null. The writer's serializeNulls setting
        // decides whether that pair appears as null or is dropped.
        writer.name("filename")
        nullableStringAdapter.toJson(writer, value_.filename)
        writer.name("filtered_audio_0_url")
        nullableStringAdapter.toJson(writer, value_.filteredAudioURL)
        writer.name("unfiltered_audio_0_url")
        nullableStringAdapter.toJson(writer, value_.unfilteredAudioURL)
        writer.name("filtered_ecg_0_url")
        nullableStringAdapter.toJson(writer, value_.filteredEcg0URL)
        writer.name("unfiltered_ecg_0_url")
        nullableStringAdapter.toJson(writer, value_.unfilteredEcg0URL)
        writer.name("filtered_ecg_1_url")
        nullableStringAdapter.toJson(writer, value_.filteredEcg1URL)
        writer.name("unfiltered_ecg_1_url")
        nullableStringAdapter.toJson(writer, value_.unfilteredEcg1URL)
        writer.name("filtered_ecg_2_url")
        nullableStringAdapter.toJson(writer, value_.filteredEcg2URL)
        writer.name("unfiltered_ecg_2_url")
        nullableStringAdapter.toJson(writer, value_.unfilteredEcg2URL)
        writer.endObject()
    }

    /**
     * Capacity 34 is the exact result length: 21 for "GeneratedJsonAdapter(", 12 for RecordingURL
     * and 1 for the closing parenthesis.
     */
    public override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("RecordingURL").append(')')
    }
}
