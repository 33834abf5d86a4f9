/*
 * Reads and writes a GetRecordingResponse as JSON with Moshi. Only the "data" key is read, and its
 * value goes through an ECRecording adapter into recordingInfo. Any other key is skipped.
 */
package com.dorsazo.ekoconnect.network.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class GetRecordingResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<GetRecordingResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("data")

  private val nullableECRecordingAdapter: JsonAdapter<ECRecording?> =
      moshi.adapter(ECRecording::class.java, emptySet(), "recordingInfo")

  /**
   * Capacity 42 fits the text exactly: 21 characters of prefix, 20 of the type name and one
   * closing parenthesis.
   */
  public override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("GetRecordingResponse").append(')') }

  public override fun fromJson(reader: JsonReader): GetRecordingResponse {
    // This stays null when "data" is absent or JSON null, so both cases give a response with no
    // recording.
    var recordingInfo: ECRecording? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> recordingInfo = nullableECRecordingAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return GetRecordingResponse(
        recordingInfo = recordingInfo
    )
  }

  public override fun toJson(writer: JsonWriter, value_: GetRecordingResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("data")
    nullableECRecordingAdapter.toJson(writer, value_.recordingInfo)
    writer.endObject()
  }
}
