package gov.va.vamf.vavideoconnect.utils

import com.google.gson.Gson

//-----------------------------------------------------------------------
// JSON Serialization & deSerialization
//-----------------------------------------------------------------------
/**
 * Implementers can be serialized to a JSON string with Gson.
 */
interface JSONConvertable {

    /**
     * A new Gson is built per call, and fields come from the implementer's runtime class.
     */
    fun toJSON(): String {
        val gson: Gson = Gson()
        return gson.toJson(this)
    }
}
