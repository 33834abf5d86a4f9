@file:JvmName("JSONConvertableKt")

package gov.va.vamf.vavideoconnect.utils

import com.google.gson.Gson

/**
 * Parses this JSON string into an object of type [T].
 */
inline fun <reified T: JSONConvertable> String.toObject(): T {
    // Reified T supplies the class object Gson needs at runtime.
    val gson: Gson = Gson()
    return gson.fromJson(this, T::class.java)
}
