/*
 * Converts ECRecordingAttributes to and from JSON with Moshi. Reading makes one pass over the
 * object and matches each key against a fixed option table. Each value goes to a per-type adapter
 * and is held in a local nullable variable. The object is built only after the closing brace, and
 * the required fields are checked at that point. Writing emits all fourteen keys in a fixed order
 * through the same adapters, which are looked up once in the constructor and reused on every call.
 */
package com.dorsazo.ekoconnect.network.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * The Moshi instance is used only to look up the delegate adapters below. It is not kept as a
 * property.
 */
class ECRecordingAttributesJsonAdapter(moshi: Moshi) : JsonAdapter<ECRecordingAttributes>() {
  /**
   * selectName returns a key's position in this list, or -1 for any other key. The order here must
   * therefore match the branch numbers in fromJson; for example, "id" is index 8.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("amazon_file_name",
      "amazon_url_audio_filtered", "amazon_url_ecg_filtered", "amazon_url_ecg_1_filtered",
      "amazon_url_ecg_2_filtered", "created_at", "data_types", "endpoint_id", "id", "uuid", "kind",
      "position", "stance", "actions")

  /**
   * Serves the required string fields fileName, createdAt and uuid. fromJson rejects any null this
   * adapter returns.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "fileName")

  /**
   * Uses the same String lookup as stringAdapter, but typed nullable. It serves the optional URL,
   * endpoint, kind, position and stance fields, and keeps their nulls.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter<String>(String::class.java, emptySet(), "urlAudioFiltered")

  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter<List<String>>(Types.newParameterizedType(List::class.java, String::class.java),
          emptySet(), "dataTypes")

  /**
   * Used only for the required integer id.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java,
      emptySet(), "id")

  /**
   * Decodes the actions object into a map keyed by string. The key must be present and its value
   * non-null.
   */
  private val mapOfStringAuthorizedActionAdapter:
      JsonAdapter<Map<String, AuthorizedAction>> =
      moshi.adapter<Map<String, AuthorizedAction>>(Types.newParameterizedType(Map::class.java,
      String::class.java, AuthorizedAction::class.java), emptySet(), "actions")

  /**
   * The capacity 43 is the exact length of the result: 21 characters for "GeneratedJsonAdapter(",
   * 21 for the class name and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("ECRecordingAttributes").append(')')
  }

  /**
   * Reads one JSON object into ECRecordingAttributes. Unknown keys are ignored, and when a key
   * repeats, its last value overwrites the earlier ones.
   */
  override fun fromJson(reader: JsonReader): ECRecordingAttributes {
    // Each local stays null until its key is read. After the loop, null means the key was absent,
    // or, for an optional field, that it was explicitly null.
    var fileName: String? = null
    var urlAudioFiltered: String? = null
    var urlEcgFiltered: String? = null
    var urlEcgFiltered1: String? = null
    var urlEcgFiltered2: String? = null
    var createdAt: String? = null
    var dataTypes: List<String>? = null
    var endpointId: String? = null
    var id: Int? = null
    var uuid: String? = null
    var kind: String? = null
    var position: String? = null
    var stance: String? = null
    var actions: Map<String, AuthorizedAction>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // The branch numbers are indices into options.
      when (reader.selectName(options)) {
        0 -> {
             // A required value that is present but null fails at once with unexpectedNull. The
             // error names both the Kotlin property and the JSON key.
             fileName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fileName",
                 "amazon_file_name", reader)
        }
        1 -> urlAudioFiltered = nullableStringAdapter.fromJson(reader)
        2 -> urlEcgFiltered = nullableStringAdapter.fromJson(reader)
        3 -> urlEcgFiltered1 = nullableStringAdapter.fromJson(reader)
        4 -> urlEcgFiltered2 = nullableStringAdapter.fromJson(reader)
        5 -> {
             createdAt = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("createdAt",
                 "created_at", reader)
        }
        6 -> {
             dataTypes = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("dataTypes",
                 "data_types", reader)
        }
        7 -> endpointId = nullableStringAdapter.fromJson(reader)
        8 -> {
             // For example, {"id": null} throws here. An object with no "id" key gets through the
             // loop and fails later with missingProperty.
             id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        }
        9 -> {
             uuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uuid", "uuid",
                 reader)
        }
        10 -> kind = nullableStringAdapter.fromJson(reader)
        11 -> position = nullableStringAdapter.fromJson(reader)
        12 -> stance = nullableStringAdapter.fromJson(reader)
        13 -> {
             actions = mapOfStringAuthorizedActionAdapter.fromJson(reader) ?:
                 throw Util.unexpectedNull("actions", "actions", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipName drops the unmatched key and skipValue discards its value, including a whole
          // nested object or array. This leaves the reader at the next key.
          reader.skipValue()
        }
      }
    }
    // Consumes the closing brace before validation, so the caller's reader ends up positioned
    // after this object.
    reader.endObject()
    // Arguments are evaluated in order, so only the first missing required field is reported. The
    // order is fileName, createdAt, dataTypes, id, uuid, actions. Optional fields pass through as
    // null.
    return ECRecordingAttributes(
        fileName = fileName ?: throw Util.missingProperty("fileName", "amazon_file_name", reader),
        urlAudioFiltered = urlAudioFiltered,
        urlEcgFiltered = urlEcgFiltered,
        urlEcgFiltered1 = urlEcgFiltered1,
        urlEcgFiltered2 = urlEcgFiltered2,
        createdAt = createdAt ?: throw Util.missingProperty("createdAt", "created_at", reader),
        dataTypes = dataTypes ?: throw Util.missingProperty("dataTypes", "data_types", reader),
        endpointId = endpointId,
        id = id ?: throw Util.missingProperty("id", "id", reader),
        uuid = uuid ?: throw Util.missingProperty("uuid", "uuid", reader),
        kind = kind,
        position = position,
        stance = stance,
        actions = actions ?: throw Util.missingProperty("actions", "actions", reader)
    )
  }

  /**
   * Writes every property under its JSON key in declaration order. A null optional value is still
   * handed to the writer, which omits that key unless serializeNulls is enabled on it.
   */
  override fun toJson(writer: JsonWriter, value_: ECRecordingAttributes?) {
    // A null top-level value is refused rather than written as JSON null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("amazon_file_name")
    stringAdapter.toJson(writer, value_.fileName)
    writer.name("amazon_url_audio_filtered")
    nullableStringAdapter.toJson(writer, value_.urlAudioFiltered)
    writer.name("amazon_url_ecg_filtered")
    nullableStringAdapter.toJson(writer, value_.urlEcgFiltered)
    writer.name("amazon_url_ecg_1_filtered")
    nullableStringAdapter.toJson(writer, value_.urlEcgFiltered1)
    writer.name("amazon_url_ecg_2_filtered")
    nullableStringAdapter.toJson(writer, value_.urlEcgFiltered2)
    writer.name("created_at")
    stringAdapter.toJson(writer, value_.createdAt)
    writer.name("data_types")
    listOfStringAdapter.toJson(writer, value_.dataTypes)
    writer.name("endpoint_id")
    nullableStringAdapter.toJson(writer, value_.endpointId)
    writer.name("id")
    intAdapter.toJson(writer, value_.id)
    writer.name("uuid")
    stringAdapter.toJson(writer, value_.uuid)
    writer.name("kind")
    nullableStringAdapter.toJson(writer, value_.kind)
    writer.name("position")
    nullableStringAdapter.toJson(writer, value_.position)
    writer.name("stance")
    nullableStringAdapter.toJson(writer, value_.stance)
    writer.name("actions")
    mapOfStringAuthorizedActionAdapter.toJson(writer, value_.actions)
    writer.endObject()
  }
}
