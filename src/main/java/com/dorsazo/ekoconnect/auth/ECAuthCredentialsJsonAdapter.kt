/*
 * Reads and writes ECAuthCredentials as a JSON object with four string fields, using one String
 * adapter for all of them. fromJson matches keys against a precomputed name table. It throws as
 * soon as a field holds an explicit null, skips unknown keys, and after the object closes throws
 * for the first required field it never saw. toJson writes the four fields in a fixed order and
 * rejects a null value.
 */
package com.dorsazo.ekoconnect.auth

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ECAuthCredentialsJsonAdapter(moshi: Moshi) : JsonAdapter<ECAuthCredentials>() {
    /**
     * The order here fixes the index selectName returns: 0 for baseURL through 3 for
     * installationId. Reordering the list means renumbering the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "baseURL",
            "apiKey",
            "apiSecret",
            "installationId")

    /**
     * The same adapter serves all four fields; the "baseURL" argument names the field passed to
     * Moshi when the adapter is looked up.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "baseURL")

    /**
     * The capacity of 39 is the exact length of "GeneratedJsonAdapter(ECAuthCredentials)": 21 plus
     * 17 plus 1 characters.
     */
    override fun toString(): String = buildString(39) {
            append("GeneratedJsonAdapter(").append("ECAuthCredentials").append(')') }

    override fun fromJson(reader: JsonReader): ECAuthCredentials {
        reader.beginObject()
        var baseURL: String? = null
        var apiKey: String? = null
        var apiSecret: String? = null
        var installationId: String? = null
        while (reader.hasNext()) {
            // A key that appears twice is read twice, and the later value overwrites the earlier
            // one.
            when (reader.selectName(options)) {
                0 -> {
                    baseURL = stringAdapter.fromJson(reader)
                    if (baseURL == null) {
                        throw Util.unexpectedNull("baseURL", "baseURL", reader)
                    }
                }
                1 -> {
                    apiKey = stringAdapter.fromJson(reader)
                    if (apiKey == null) {
                        throw Util.unexpectedNull("apiKey", "apiKey", reader)
                    }
                }
                2 -> {
                    apiSecret = stringAdapter.fromJson(reader)
                    if (apiSecret == null) {
                        throw Util.unexpectedNull("apiSecret", "apiSecret", reader)
                    }
                }
                3 -> {
                    installationId = stringAdapter.fromJson(reader)
                    if (installationId == null) {
                        throw Util.unexpectedNull("installationId", "installationId", reader)
                    }
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // The presence checks run only after the whole object is consumed, in field order. For
        // example, {"baseURL":"x"} reports apiKey as the missing property, even though apiSecret
        // and installationId are absent too.
        reader.endObject()
        if (baseURL == null) {
            throw Util.missingProperty("baseURL", "baseURL", reader)
        }
        if (apiKey == null) {
            throw Util.missingProperty("apiKey", "apiKey", reader)
        }
        if (apiSecret == null) {
            throw Util.missingProperty("apiSecret", "apiSecret", reader)
        }
        if (installationId == null) {
            throw Util.missingProperty("installationId", "installationId", reader)
        }
        return ECAuthCredentials(
            baseURL = baseURL,
            apiKey = apiKey,
            apiSecret = apiSecret,
            installationId = installationId
        )
    }

    /**
     * A null value throws here. Callers that need to write null must use a nullSafe-wrapped
     * adapter, which handles null before this method runs.
     */
    override fun toJson(writer: JsonWriter, value_: ECAuthCredentials?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("baseURL")
        stringAdapter.toJson(writer, value_.baseURL)
        writer.name("apiKey")
        stringAdapter.toJson(writer, value_.apiKey)
        writer.name("apiSecret")
        stringAdapter.toJson(writer, value_.apiSecret)
        writer.name("installationId")
        stringAdapter.toJson(writer, value_.installationId)
        writer.endObject()
    }
}
