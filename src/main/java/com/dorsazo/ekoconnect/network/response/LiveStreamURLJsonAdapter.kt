/*
 * Converts LiveStreamURL to and from JSON with Moshi. Reading walks the object once, matches each
 * key by its position in options and stores the value in a local. It builds the object at the end
 * and fails if subscription_socket is null or missing. Writing emits all five keys in a fixed
 * order.
 */
package com.dorsazo.ekoconnect.network.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class LiveStreamURLJsonAdapter(
    moshi: Moshi
) : JsonAdapter<LiveStreamURL>() {
  /**
   * selectName returns the index of a matching key in this order, so this order must stay in step
   * with the branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("uuid", "auth_header",
      "transmission_socket", "subscription_socket", "viewing_url")

  /**
   * One string delegate serves all four optional fields, and the "uuid" argument only labels
   * errors.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "uuid")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "subscriptionSocket")

  public override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("LiveStreamURL").append(')') }

  public override fun fromJson(reader: JsonReader): LiveStreamURL {
    var uuid: String? = null
    var authHeader: String? = null
    var transmissionSocket: String? = null
    // This is nullable even though the property is not, so an absent key can be told apart from a
    // value and reported after the loop.
    var subscriptionSocket: String? = null
    var viewingURL: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A repeated key overwrites the earlier value, so the last one wins.
        0 -> uuid = nullableStringAdapter.fromJson(reader)
        1 -> authHeader = nullableStringAdapter.fromJson(reader)
        2 -> transmissionSocket = nullableStringAdapter.fromJson(reader)
        3 -> {
          // An explicit null, as in {"subscription_socket": null}, fails at once rather than after
          // the loop.
          subscriptionSocket = stringAdapter.fromJson(reader)
          if (subscriptionSocket == null) {
            throw Util.unexpectedNull("subscriptionSocket", "subscription_socket", reader)
          }
        }
        4 -> viewingURL = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return LiveStreamURL(
        uuid = uuid,
        authHeader = authHeader,
        transmissionSocket = transmissionSocket,
        subscriptionSocket = subscriptionSocket ?: throw Util.missingProperty("subscriptionSocket",
            "subscription_socket", reader),
        viewingURL = viewingURL
    )
  }

  public override fun toJson(writer: JsonWriter, value_: LiveStreamURL?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("uuid")
    nullableStringAdapter.toJson(writer, value_.uuid)
    writer.name("auth_header")
    nullableStringAdapter.toJson(writer, value_.authHeader)
    writer.name("transmission_socket")
    nullableStringAdapter.toJson(writer, value_.transmissionSocket)
    writer.name("subscription_socket")
    stringAdapter.toJson(writer, value_.subscriptionSocket)
    writer.name("viewing_url")
    nullableStringAdapter.toJson(writer, value_.viewingURL)
    writer.endObject()
  }
}
