/*
 * Converts ECAnalysisClassification to and from a JSON object keyed title, icon_class, rating and
 * message. Reading matches each key by its position in a shared options list and hands the value
 * to a string or rating adapter obtained from the Moshi instance; writing emits the same four keys
 * in that fixed order.
 */
package com.dorsazo.ekoconnect.analysis

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * A ClassJsonAdapter for [ECAnalysisClassification] with convenient de/serialization configuration.
 */
class ECAnalysisClassificationJsonAdapter(moshi: Moshi) : JsonAdapter<ECAnalysisClassification>() {

    /**
     * Indices here must match the when branches in fromJson (0 title, 1 icon_class, 2 rating, 3
     * message); reordering this list would store values in the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "title", "icon_class", "rating", "message"
    )

    private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(), "title")
    private val nullableECAnalysisRatingAdapter = moshi.adapter<ECAnalysisRating?>(ECAnalysisRating::class.java, emptySet(), "rating")

    override fun fromJson(reader: JsonReader): ECAnalysisClassification {
        var title: String? = null
        var iconClass: String? = null
        var rating: ECAnalysisRating? = null
        var message: String? = null

        reader.beginObject()

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    title = nullableStringAdapter.fromJson(reader)
                }
                1 -> {
                    iconClass = nullableStringAdapter.fromJson(reader)
                }
                2 -> {
                    rating = nullableECAnalysisRatingAdapter.fromJson(reader)
                }
                3 -> {
                    message = nullableStringAdapter.fromJson(reader)
                }
                -1 -> {
                    // Unmatched keys give -1, and both the name and its value must be skipped to
                    // leave the reader at the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()

        // Missing keys leave their field null, so an empty object {} yields a classification with
        // all four properties null rather than an error.
        return ECAnalysisClassification(
            title,
            iconClass,
            rating,
            message
        )
    }

    override fun toJson(writer: JsonWriter, value_: ECAnalysisClassification?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("title")
        nullableStringAdapter.toJson(writer, value_.title)
        writer.name("icon_class")
        nullableStringAdapter.toJson(writer, value_.iconClass)
        writer.name("rating")
        nullableECAnalysisRatingAdapter.toJson(writer, value_.rating)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(ECAnalysisClassification)"
}
