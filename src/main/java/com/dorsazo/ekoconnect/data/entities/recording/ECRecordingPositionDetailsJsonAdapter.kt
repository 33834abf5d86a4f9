/*
 * Reads and writes ECRecordingPositionDetails as a JSON object with the keys position, kind and
 * stance. Each field is handed to the adapter Moshi supplies for its enum type, so the enum
 * encoding follows the Moshi instance passed in. Reading collects values into local variables in
 * whatever order the keys arrive. It builds the object only after endObject. Writing emits the
 * three fields in a fixed order.
 */
package com.dorsazo.ekoconnect.data.entities.recording

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class ECRecordingPositionDetailsJsonAdapter(moshi: Moshi) :
    JsonAdapter<ECRecordingPositionDetails>() {
  /**
   * The key order here sets the indices selectName returns: 0 for position, 1 for kind and 2 for
   * stance.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("position",
      "kind",
      "stance")

  private val nullableECAuscultationPositionAdapter: JsonAdapter<ECAuscultationPosition?> =
      moshi.adapter(ECAuscultationPosition::class.java, emptySet(), "position")

  private val nullableECRecordingKindAdapter: JsonAdapter<ECRecordingKind?> =
      moshi.adapter(ECRecordingKind::class.java, emptySet(), "kind")

  private val nullableECRecordingStanceAdapter: JsonAdapter<ECRecordingStance?> =
      moshi.adapter(ECRecordingStance::class.java, emptySet(), "stance")

  override fun toString(): String = buildString(48) {
      append("GeneratedJsonAdapter(").append("ECRecordingPositionDetails").append(')') }

  override fun fromJson(reader: JsonReader): ECRecordingPositionDetails {
    var position: ECAuscultationPosition? = null
    var kind: ECRecordingKind? = null
    var stance: ECRecordingStance? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // A missing key leaves its field null, and a repeated key overwrites the earlier value, so
      // the last occurrence wins.
      when (reader.selectName(options)) {
        0 -> position = nullableECAuscultationPositionAdapter.fromJson(reader)
        1 -> kind = nullableECRecordingKindAdapter.fromJson(reader)
        2 -> stance = nullableECRecordingStanceAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping both the name and its value keeps the reader aligned on the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // No key is required, so an empty object {} produces all three fields as null.
    return ECRecordingPositionDetails(
        position = position,
        kind = kind,
        stance = stance,
    )
  }

  override fun toJson(writer: JsonWriter, value_: ECRecordingPositionDetails?) {
    // A top-level null is rejected here; wrapping the adapter with nullSafe is what allows null
    // values to be written.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("position")
    nullableECAuscultationPositionAdapter.toJson(writer, value_.position)
    writer.name("kind")
    nullableECRecordingKindAdapter.toJson(writer, value_.kind)
    writer.name("stance")
    nullableECRecordingStanceAdapter.toJson(writer, value_.stance)
    writer.endObject()
  }
}
