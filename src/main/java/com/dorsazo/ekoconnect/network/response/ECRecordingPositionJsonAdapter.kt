/*
 * Reads and writes ECRecordingPosition as a JSON object of five optional string keys. While
 * reading, fromJson records which keys appeared in a bit mask, one bit per property. When all five
 * keys appeared it calls the constructor directly. Otherwise it calls a constructor found by
 * reflection that takes the mask, so absent properties keep their declared defaults. toJson writes
 * all five keys in declaration order.
 */
package com.dorsazo.ekoconnect.network.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ECRecordingPositionJsonAdapter(moshi: Moshi) : JsonAdapter<ECRecordingPosition>() {
  @Volatile
  private var constructorRef: Constructor<ECRecordingPosition>? = null

  private val options: JsonReader.Options = JsonReader.Options.of("kind", "position", "label_short",
      "label_long", "stance")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "kind")

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("ECRecordingPosition").append(')') }

  override fun fromJson(reader: JsonReader): ECRecordingPosition {
    var kind: String? = null
    var position: String? = null
    var shortLabel: String? = null
    var longLabel: String? = null
    var stance: String? = null
    // Starts with all bits set. Each key that appears clears its bit, from kind at bit 0 to stance
    // at bit 4, even when the value is JSON null.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // kind
          kind = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000001.inv()
        }
        1 -> {
          // position
          position = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000002.inv()
        }
        2 -> {
          // shortLabel
          shortLabel = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000004.inv()
        }
        3 -> {
          // longLabel
          longLabel = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000008.inv()
        }
        4 -> {
          // stance
          stance = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000010.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If all five keys were seen, the low five bits are clear: 0xffffffff without 0x1F is
    // 0xffffffe0. Any missing key leaves its bit set, so seeing only kind and stance gives
    // 0xffffffee and takes the reflective path.
    return if (mask0 == 0xffffffe0.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      @Suppress("UNCHECKED_CAST")
      ECRecordingPosition(
          kind = kind,
          position = position,
          shortLabel = shortLabel,
          longLabel = longLabel,
          stance = stance
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<ECRecordingPosition> = this.constructorRef ?:
          ECRecordingPosition::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java, Integer.TYPE,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Each bit still set in mask0 tells this constructor to ignore the matching argument and use
      // the property's default. The trailing null fills the marker parameter.
      localConstructor.newInstance(
          kind, // 1: kind
          position, // 2: position
          shortLabel, // 3: shortLabel
          longLabel, // 4: longLabel
          stance, // 5: stance
          mask0, // 6: mask0
          null // 7: DefaultConstructorMarker
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: ECRecordingPosition?) {
    // A null value is rejected instead of being written as JSON null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("kind")
    nullableStringAdapter.toJson(writer, value_.kind)
    writer.name("position")
    nullableStringAdapter.toJson(writer, value_.position)
    writer.name("label_short")
    nullableStringAdapter.toJson(writer, value_.shortLabel)
    writer.name("label_long")
    nullableStringAdapter.toJson(writer, value_.longLabel)
    writer.name("stance")
    nullableStringAdapter.toJson(writer, value_.stance)
    writer.endObject()
  }
}
