/*
 * Shorthand that builds an AutoClearedValue delegate bound to the receiving fragment.
 */
package gov.va.vamf.vavideoconnect.utils

import androidx.fragment.app.Fragment

fun <T: Any> Fragment.autoCleared(): AutoClearedValue<T> {
    return AutoClearedValue(this)
}
