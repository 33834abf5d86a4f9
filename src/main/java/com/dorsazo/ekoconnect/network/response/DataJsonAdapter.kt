/*
 * Parses a Data object by matching the keys attributes, id and type against fixed option indices.
 * The attributes value goes to an Attributes adapter, and both string keys go through one shared
 * String adapter. Unknown keys are skipped, and toJson writes the three keys in the same order.
 */
package com.dorsazo.ekoconnect.network.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DataJsonAdapter(moshi: Moshi) : JsonAdapter<Data>() {
  private val options: JsonReader.Options = JsonReader.Options.of("attributes", "id", "type")
  private val attributesAdapter: JsonAdapter<Attributes> = moshi.adapter(Attributes::class.java,
      emptySet(), "attributes")
  /**
   * Reused for both id and type even though it was requested under the label id.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  override fun fromJson(reader: JsonReader): Data {
    var attributes: Attributes? = null
    var id: String? = null
    var type: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A key present with null throws at once, while a missing key throws only after endObject;
        // a repeated key simply keeps the last value read.
        0 -> attributes = attributesAdapter.fromJson(reader) ?: throw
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
    // The missing-property checks run in parameter order, so when several keys are absent the
    // error names attributes first, then id, then type.
    return Data(
        attributes = attributes ?: throw Util.missingProperty("attributes", "attributes", reader),
        id = id ?: throw Util.missingProperty("id", "id", reader),
        type = type ?: throw Util.missingProperty("type", "type", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: Data?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("attributes")
    attributesAdapter.toJson(writer, value.attributes)
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("type")
    stringAdapter.toJson(writer, value.type)
    writer.endObject()
  }

  /**
   * The capacity of 26 equals the length of the appended text.
   */
  override fun toString(): String = buildString(26) { append("GeneratedJsonAdapter(Data)") }
}
