/*
 * Converts AuthorizedAction to and from a JSON object with the string keys method and url, using
 * one shared String adapter for both.
 */
package com.dorsazo.ekoconnect.network.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AuthorizedActionJsonAdapter(moshi: Moshi) : JsonAdapter<AuthorizedAction>() {
    private val options: JsonReader.Options = JsonReader.Options.of("method", "url")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "method")

    override fun fromJson(reader: JsonReader): AuthorizedAction {
        var method: String? = null
        var url: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A key present with a JSON null fails at once through unexpectedNull. A key never
                // seen fails after the object ends through missingProperty. Both values must
                // therefore be non-null strings, and a repeated key keeps its last value.
                0 -> method = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("method", "method", reader)
                1 -> url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url", "url", reader)
                -1 -> {
                    // An unknown key has both its name and its value consumed, so the reader stays
                    // positioned at the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The missing-property checks run in parameter order, so when both keys are absent the
        // error names method.
        return AuthorizedAction(
            method = method ?: throw Util.missingProperty("method", "method", reader),
            url = url ?: throw Util.missingProperty("url", "url", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: AuthorizedAction?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("method")
        stringAdapter.toJson(writer, value.method)

        writer.name("url")
        stringAdapter.toJson(writer, value.url)
        writer.endObject()
    }
    /**
     * The buffer capacity of 38 equals the length of the returned text.
     */
    override fun toString(): String = buildString(38) { append("GeneratedJsonAdapter(AuthorizedAction)") }
}
