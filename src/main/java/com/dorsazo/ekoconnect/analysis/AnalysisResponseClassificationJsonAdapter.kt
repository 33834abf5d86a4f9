/*
 * Converts AnalysisResponseClassification to and from a JSON object with the keys rating, message,
 * weight and title. Reading makes one pass over the object and matches each key against a fixed
 * option table. Every value is decoded through one shared nullable-string adapter. Writing emits
 * the same four keys in the same order, and an empty object reads as an instance with all four
 * fields null.
 */
package com.dorsazo.ekoconnect.analysis

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class AnalysisResponseClassificationJsonAdapter(moshi: Moshi) : JsonAdapter<AnalysisResponseClassification>() {
  private val options: JsonReader.Options = JsonReader.Options.of("rating", "message", "weight", "title")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "rating")

  override fun toString(): String = buildString(52) {
      append("GeneratedJsonAdapter(").append("AnalysisResponseClassification").append(')') }

  override fun fromJson(reader: JsonReader): AnalysisResponseClassification {
    reader.beginObject()
    var rating: String? = null
    var message: String? = null
    var weight: String? = null
    var title: String? = null

    while (reader.hasNext()) {
      // selectName returns the key's position in options (rating is 0, title is 3) or -1 for any
      // other key, and a repeated key overwrites the earlier value.
      when (reader.selectName(options)) {
        0 -> rating = nullableStringAdapter.fromJson(reader)
        1 -> message = nullableStringAdapter.fromJson(reader)
        2 -> weight = nullableStringAdapter.fromJson(reader)
        3 -> title = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return AnalysisResponseClassification(
        rating = rating,
        message = message,
        weight = weight,
        title = title
    )
  }

  /**
   * A null instance is refused outright, while null fields are still handed to the writer, whose
   * serializeNulls setting decides whether their keys appear.
   */
  override fun toJson(writer: JsonWriter, value_: AnalysisResponseClassification?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("rating")
    nullableStringAdapter.toJson(writer, value_.rating)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.name("weight")
    nullableStringAdapter.toJson(writer, value_.weight)
    writer.name("title")
    nullableStringAdapter.toJson(writer, value_.title)
    writer.endObject()
  }
}
