/*
 * Converts an ECRecordingSound to and from a JSON object with three required string keys. fromJson
 * maps each recognised name to its field through the options table and skips unknown names. A null
 * value fails on the spot, and a missing key fails after the closing brace. toJson writes the same
 * three keys in a fixed order.
 */
package com.dorsazo.ekoconnect.network.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ECRecordingSoundJsonAdapter(moshi: Moshi) : JsonAdapter<ECRecordingSound>() {
  /**
   * The position of each name sets its case number in fromJson below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("download_sound_url", "image",
      "sound_url")

  /**
   * One adapter serves all three fields, since all are non-null strings.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "downloadSoundUrl")

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("ECRecordingSound").append(')') }

  override fun fromJson(reader: JsonReader): ECRecordingSound {
    var downloadSoundUrl: String? = null
    var image: String? = null
    var soundUrl: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Errors carry both the property name and the JSON key, so a failure points to the exact
        // key.
        0 -> downloadSoundUrl = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("downloadSoundUrl", "download_sound_url", reader)
        1 -> image = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("image", "image",
            reader)
        2 -> soundUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("soundUrl",
            "sound_url", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The checks run in field order, so when several keys are absent only the first missing one is
    // reported.
    return ECRecordingSound(
        downloadSoundUrl = downloadSoundUrl ?: throw
            Util.missingProperty("downloadSoundUrl", "download_sound_url", reader),
        image = image ?: throw Util.missingProperty("image", "image", reader),
        soundUrl = soundUrl ?: throw Util.missingProperty("soundUrl", "sound_url", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: ECRecordingSound?) {
    // A null value throws, and callers that need JSON null must wrap the adapter with nullSafe.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("download_sound_url")
    stringAdapter.toJson(writer, value_.downloadSoundUrl)
    writer.name("image")
    stringAdapter.toJson(writer, value_.image)
    writer.name("sound_url")
    stringAdapter.toJson(writer, value_.soundUrl)
    writer.endObject()
  }
}
