/*
 * Converts AnalysisResponseProperties to and from a JSON object with ten snake-case keys. Reading
 * makes one pass: each key is matched against a fixed option table, and its value is decoded by a
 * type-specific adapter that Moshi supplies when this adapter is constructed. Each value is held
 * in a local until the object closes, and only then is the instance built. Only id must be present
 * and non-null, and writing emits all ten keys in option-table order.
 */
package com.dorsazo.ekoconnect.analysis

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class AnalysisResponsePropertiesJsonAdapter(moshi: Moshi) : JsonAdapter<AnalysisResponseProperties>() {
  /**
   * The order here fixes the indexes used in fromJson: emat is 0, id is 6 and recording_created_at
   * is 9, so adding or reordering a key means renumbering the when branches to match.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("emat", "heart_rate",
      "qrs_duration", "classifications", "errors", "algorithm_version", "id", "created_at",
      "recording_id", "recording_created_at")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "emat")

  private val nullableListOfAnalysisResponseClassificationAdapter:
      JsonAdapter<List<AnalysisResponseClassification>?> =
      moshi.adapter<List<AnalysisResponseClassification>?>(Types.newParameterizedType(List::class.java,
      AnalysisResponseClassification::class.java), emptySet(), "classificationsList")

  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
      moshi.adapter<List<String>?>(Types.newParameterizedType(List::class.java, String::class.java),
      emptySet(), "errors")

  /**
   * Looked up with the primitive int type, unlike recordingId below, because id is the one
   * required number.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(), "id")

  /**
   * Uses the boxed Integer type so that a JSON null for recording_id decodes to a null field.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter<Int?>(Int::class.javaObjectType,
      emptySet(), "recordingId")

  override fun toString(): String = buildString(48) {
      append("GeneratedJsonAdapter(").append("AnalysisResponseProperties").append(')') }

  override fun fromJson(reader: JsonReader): AnalysisResponseProperties {
    reader.beginObject()
    var emat: String? = null
    var heartRate: String? = null
    var qrsDuration: String? = null
    var classificationsList: List<AnalysisResponseClassification>? = null
    var errors: List<String>? = null
    var algorithmVersion: String? = null
    var id: Int? = null
    var createdAt: String? = null
    var recordingId: Int? = null
    var recordingCreatedAt: String? = null

    while (reader.hasNext()) {
      // Unknown keys are skipped, and a key that appears twice keeps its last value.
      when (reader.selectName(options)) {
        0 -> emat = nullableStringAdapter.fromJson(reader)
        1 -> heartRate = nullableStringAdapter.fromJson(reader)
        2 -> qrsDuration = nullableStringAdapter.fromJson(reader)
        3 -> classificationsList = nullableListOfAnalysisResponseClassificationAdapter.fromJson(reader)
        4 -> errors = nullableListOfStringAdapter.fromJson(reader)
        5 -> algorithmVersion = nullableStringAdapter.fromJson(reader)
        // An explicit null for id fails immediately with the reader's path, instead of surfacing
        // later as a missing property.
        6 -> {
          id = intAdapter.fromJson(reader)
          if (id == null) {
            throw Util.unexpectedNull("id", "id", reader)
          }
        }
        7 -> createdAt = nullableStringAdapter.fromJson(reader)
        8 -> recordingId = nullableIntAdapter.fromJson(reader)
        9 -> recordingCreatedAt = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Every local is nullable so that absence can be detected: for example, {"id": 7} yields id 7
    // and nine null fields, while an object without id fails here as a missing property.
    return AnalysisResponseProperties(
        emat = emat,
        heartRate = heartRate,
        qrsDuration = qrsDuration,
        classificationsList = classificationsList,
        errors = errors,
        algorithmVersion = algorithmVersion,
        id = id ?: throw Util.missingProperty("id", "id", reader),
        createdAt = createdAt,
        recordingId = recordingId,
        recordingCreatedAt = recordingCreatedAt
    )
  }

  /**
   * Null optional fields are still passed to the writer, whose serializeNulls setting decides
   * whether their keys appear, while id is always written as a number.
   */
  override fun toJson(writer: JsonWriter, value_: AnalysisResponseProperties?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("emat")
    nullableStringAdapter.toJson(writer, value_.emat)
    writer.name("heart_rate")
    nullableStringAdapter.toJson(writer, value_.heartRate)
    writer.name("qrs_duration")
    nullableStringAdapter.toJson(writer, value_.qrsDuration)
    writer.name("classifications")
    nullableListOfAnalysisResponseClassificationAdapter.toJson(writer, value_.classificationsList)
    writer.name("errors")
    nullableListOfStringAdapter.toJson(writer, value_.errors)
    writer.name("algorithm_version")
    nullableStringAdapter.toJson(writer, value_.algorithmVersion)
    writer.name("id")
    intAdapter.toJson(writer, value_.id)
    writer.name("created_at")
    nullableStringAdapter.toJson(writer, value_.createdAt)
    writer.name("recording_id")
    nullableIntAdapter.toJson(writer, value_.recordingId)
    writer.name("recording_created_at")
    nullableStringAdapter.toJson(writer, value_.recordingCreatedAt)
    writer.endObject()
  }
}
