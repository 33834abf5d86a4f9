/*
 * Converts an ECRecording to and from a JSON object with the keys "attributes", "id" and "type",
 * all required and non-null. fromJson matches each name against the options table and hands the
 * value to a delegate adapter, skipping unknown names. It builds the object only after the closing
 * brace. toJson writes the three keys in a fixed order through the same delegates.
 */
package com.dorsazo.ekoconnect.network.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ECRecordingJsonAdapter(moshi: Moshi) : JsonAdapter<ECRecording>() {
  /**
   * The index of each name here is the case number in fromJson, so reordering the names would send
   * values to the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("attributes", "id", "type")

  private val eCRecordingAttributesAdapter: JsonAdapter<ECRecordingAttributes> =
      moshi.adapter(ECRecordingAttributes::class.java, emptySet(), "attributes")

  /**
   * One adapter serves both id and type, since both are non-null strings.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("ECRecording").append(')') }

  override fun fromJson(reader: JsonReader): ECRecording {
    var attributes: ECRecordingAttributes? = null
    var id: String? = null
    var type: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null fails at once and names the field. A key that never appears is only caught
        // after the loop by missingProperty.
        0 -> attributes = eCRecordingAttributesAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("attributes", "attributes", reader)
        1 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        2 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The three null checks run in declaration order, so when several keys are missing only the
    // first of them, attributes, is reported.
    return ECRecording(
        attributes = attributes ?: throw Util.missingProperty("attributes", "attributes", reader),
        id = id ?: throw Util.missingProperty("id", "id", reader),
        type = type ?: throw Util.missingProperty("type", "type", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: ECRecording?) {
    // A null value is rejected instead of being written as JSON null; nullable callers need the
    // nullSafe wrapper the message names.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("attributes")
    eCRecordingAttributesAdapter.toJson(writer, value_.attributes)
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.endObject()
  }
}
