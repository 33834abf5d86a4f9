/*
 * Converts Attributes to and from a JSON object whose four keys, actions, active, id and name, are
 * all required and non-null. fromJson reads keys in any order, skips unknown ones and checks each
 * decoded value as it goes. After the object closes it builds Attributes and fails on any key that
 * never appeared. toJson writes the four keys back in a fixed order.
 */
package com.dorsazo.ekoconnect.network.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class AttributesJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Attributes>() {
    private val options: JsonReader.Options = JsonReader.Options.of("actions", "active", "id", 
            "name")

    /**
     * Built from a parameterized Map<String, AuthorizedAction> type, so Moshi decodes each map
     * value with the AuthorizedAction adapter.
     */
    private val mapOfStringAuthorizedActionAdapter: JsonAdapter<Map<String, AuthorizedAction>> =
            moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java,
            AuthorizedAction::class.java), emptySet(), "actions")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            emptySet(), "active")

    /**
     * Int::class.java and Boolean::class.java resolve to the primitive types, so Moshi supplies
     * its primitive int and boolean adapters.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "name")

    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("Attributes").append(')') }

    override fun fromJson(reader: JsonReader): Attributes {
        var actions: Map<String, AuthorizedAction>? = null
        var active: Boolean? = null
        var id: Int? = null
        var name: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    actions = mapOfStringAuthorizedActionAdapter.fromJson(reader)
                    // A null result from the adapter fails at once with unexpectedNull, which is a
                    // different error from the missingProperty raised for an absent key. A
                    // repeated key overwrites the earlier value.
                    if (actions == null) {
                        throw Util.unexpectedNull("actions", "actions", reader)
                    }
                }
                1 -> {
                    active = booleanAdapter.fromJson(reader)
                    if (active == null) {
                        throw Util.unexpectedNull("active", "active", reader)
                    }
                }
                2 -> {
                    id = intAdapter.fromJson(reader)
                    if (id == null) {
                        throw Util.unexpectedNull("id", "id", reader)
                    }
                }
                3 -> {
                    name = stringAdapter.fromJson(reader)
                    if (name == null) {
                        throw Util.unexpectedNull("name", "name", reader)
                    }
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Each ?: throw turns a key that never appeared into a missingProperty error. For example,
        // {"id":1,"name":"x","active":true} fails on actions.
        return Attributes(
            actions = actions ?: throw Util.missingProperty("actions", "actions", reader),
            active = active ?: throw Util.missingProperty("active", "active", reader),
            id = id ?: throw Util.missingProperty("id", "id", reader),
            name = name ?: throw Util.missingProperty("name", "name", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: Attributes?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("actions")
        mapOfStringAuthorizedActionAdapter.toJson(writer, value_.actions)
        writer.name("active")
        booleanAdapter.toJson(writer, value_.active)
        writer.name("id")
        intAdapter.toJson(writer, value_.id)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.endObject()
    }
}
