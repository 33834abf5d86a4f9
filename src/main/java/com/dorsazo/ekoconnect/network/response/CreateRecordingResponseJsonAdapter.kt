/*
 * Reads a JSON object whose only recognized key, data, is parsed into the body property by the
 * ECRecording adapter from Moshi, and writes the value back under the same key.
 */
package com.dorsazo.ekoconnect.network.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CreateRecordingResponseJsonAdapter(moshi: Moshi) : JsonAdapter<CreateRecordingResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("data")
  private val eCRecordingAdapter: JsonAdapter<ECRecording> = moshi.adapter(ECRecording::class.java, emptySet(), "body")

  override fun fromJson(reader: JsonReader): CreateRecordingResponse {
    var body: ECRecording? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Errors name both the property body and the JSON key data. A null value throws here,
        // while an absent key throws when the response is built below.
        0 -> body = eCRecordingAdapter.fromJson(reader) ?: throw Util.unexpectedNull("body", "data",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping the value as well as the name keeps nested unknown objects from being read as
          // top-level keys.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return CreateRecordingResponse(
        body = body ?: throw Util.missingProperty("body", "data", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: CreateRecordingResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("data")
    eCRecordingAdapter.toJson(writer, value.body)
    writer.endObject()
  }

  /**
   * The capacity of 45 matches the length of the appended text.
   */
  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(CreateRecordingResponse)") }
}
