/*
 * Converts AnalysisResponse to and from JSON in which the whole payload sits under a single key,
 * analysis. The object under that key is decoded into the properties field by the
 * AnalysisResponseProperties adapter that Moshi supplies. Any other top-level keys are skipped,
 * and writing produces just that one key.
 */
package com.dorsazo.ekoconnect.analysis

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AnalysisResponseJsonAdapter(moshi: Moshi) : JsonAdapter<AnalysisResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("analysis")

  private val analysisResponsePropertiesAdapter: JsonAdapter<AnalysisResponseProperties> =
      moshi.adapter<AnalysisResponseProperties>(AnalysisResponseProperties::class.java, emptySet(),
      "properties")

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("AnalysisResponse").append(')') }

  override fun fromJson(reader: JsonReader): AnalysisResponse {
    reader.beginObject()
    var properties: AnalysisResponseProperties? = null

    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit null under analysis fails at once, reporting the reader's path, rather than
        // building a response without properties.
        0 -> {
          properties = analysisResponsePropertiesAdapter.fromJson(reader)
          if (properties == null) {
            throw Util.unexpectedNull("properties", "analysis", reader)
          }
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A payload with no analysis key at all, such as {}, fails here as a missing property.
    return AnalysisResponse(
        properties = properties ?: throw Util.missingProperty("properties", "analysis", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: AnalysisResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("analysis")
    analysisResponsePropertiesAdapter.toJson(writer, value_.properties)
    writer.endObject()
  }
}
