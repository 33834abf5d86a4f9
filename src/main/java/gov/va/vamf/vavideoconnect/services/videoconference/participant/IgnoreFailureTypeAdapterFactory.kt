/*
 * Wraps Gson type adapters so that a value which fails to deserialize becomes null instead of
 * aborting the parse. create asks Gson for the adapter that would handle the type after this
 * factory and wraps it. Writing passes straight through to that adapter.
 */
package gov.va.vamf.vavideoconnect.services.videoconference.participant

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

import timber.log.Timber

class IgnoreFailureTypeAdapterFactory : TypeAdapterFactory {
    override fun <T> create(gson: Gson, type: TypeToken<T>?): TypeAdapter<T> {
        // The !! throws if Gson returns no delegate adapter.
        val delegateAdapter = gson.getDelegateAdapter(this, type)!!
        return createCustomTypeAdapter(delegateAdapter)
    }

    private fun <T> createCustomTypeAdapter(delegate: TypeAdapter<T>): TypeAdapter<T> {
        return object : TypeAdapter<T>() {
            override fun write(out: JsonWriter?, value: T?) {
                delegate.write(out, value)
            }

            // Values that fail to parse are skipped and read as null
            override fun read(json: JsonReader): T? {
                try {
                    return delegate.read(json)
                } catch (e: Exception) {
                    // The reader is moved past the next value before null is returned, so the
                    // caller's read can go on; the error is logged under the ParticipantManager
                    // tag.
                    json.skipValue()
                    Timber.tag("ParticipantManager")
                            .e(e, "Failed to parse json value, skipping...")
                }
                return null
            }
        }
    }
}
