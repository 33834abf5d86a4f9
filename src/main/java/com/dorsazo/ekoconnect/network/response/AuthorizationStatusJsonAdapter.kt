/*
 * Reads and writes AuthorizationStatus as a JSON object with the keys active, host_url, integratee
 * and errors, passing each value to an adapter taken from the Moshi instance once at construction.
 * fromJson records in a bit mask which keys appeared. When all four are present it calls the
 * primary constructor. Otherwise it calls a defaults-aware constructor through reflection, so
 * absent keys get the class's default values. That constructor is looked up the first time it is
 * needed and cached in a shared field, and toJson writes the four names in a fixed order.
 */
package com.dorsazo.ekoconnect.network.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AuthorizationStatusJsonAdapter(moshi: Moshi) : JsonAdapter<AuthorizationStatus>() {
    /**
     * The order of keys here fixes the indices that selectName returns and that the when branches
     * below match on.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("active", "host_url", "integratee" , "errors")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "active")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "hostUrl")
    private val nullableIntegrateeAdapter: JsonAdapter<Integratee?> = moshi.adapter(Integratee::class.java, emptySet(), "integratee")
    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> = moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "errors")

    /**
     * Volatile so that a constructor cached by one thread is seen by others; concurrent first
     * calls may each look it up and store it.
     */
    @Volatile
    private var constructorRef: Constructor<AuthorizationStatus>? = null

    override fun fromJson(reader: JsonReader): AuthorizationStatus {
        var active: Boolean? = false
        var hostUrl: String? = null
        var integratee: Integratee? = null
        var errors: List<String>? = null
        // Every bit starts set and each key found clears its own bit (active bit 0, host_url bit
        // 1, integratee bit 2, errors bit 3), so a bit left set marks a parameter that should take
        // its default.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for active throws instead of being stored, while host_url,
                // integratee and errors accept null; a repeated key keeps the last value read.
                0 -> {
                    // active (Boolean)
                    active = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("active", "active", reader)
                    mask = mask and -2
                }
                1 -> {
                    // hostUrl (String?)
                    hostUrl = nullableStringAdapter.fromJson(reader)
                    mask = mask and -3
                }
                2 -> {
                    // integratee (Integratee?)
                    integratee = nullableIntegrateeAdapter.fromJson(reader)
                    mask = mask and -5
                }
                3 -> {
                    // errors (List<String>?)
                    errors = nullableListOfStringAdapter.fromJson(reader)
                    mask = mask and -9
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -16 means the low four bits are all clear, so every key was present. Example: with only
        // active and errors, -1 and -2 and -9 gives -10, which leaves bits 1 and 2 set, so the
        // reflective path runs and host_url and integratee take their defaults.
        return if (mask == -16) {
            @Suppress("UNCHECKED_CAST")
            AuthorizationStatus(
                active!!,
                hostUrl,
                integratee,
                errors
            )
        } else {
            val localConstructor = constructorRef
                ?: AuthorizationStatus::class.java.getDeclaredConstructor(
                    Boolean::class.javaPrimitiveType,
                    String::class.java,
                    Integratee::class.java,
                    List::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { constructorRef = it }
            // The mask tells the constructor which parameters to replace with defaults, and the
            // final null fills the marker parameter.
            localConstructor.newInstance(
                active,
                hostUrl,
                integratee,
                errors,
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: AuthorizationStatus?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("active")
        booleanAdapter.toJson(writer, value.active)

        writer.name("host_url")
        nullableStringAdapter.toJson(writer, value.hostUrl)

        writer.name("integratee")
        nullableIntegrateeAdapter.toJson(writer, value.integratee)

        writer.name("errors")
        nullableListOfStringAdapter.toJson(writer, value.errors)

        writer.endObject()
    }
    override fun toString(): String = buildString(41) { append("GeneratedJsonAdapter(AuthorizationStatus)") }
}
