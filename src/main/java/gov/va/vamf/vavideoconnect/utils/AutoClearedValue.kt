/*
 * Holds a value for a Fragment until the fragment's view is destroyed, then drops it. On each
 * fragment onStart it attaches one observer to the current view lifecycle if none is attached, and
 * that observer's onDestroy clears both the value and the flag. This lets the next view attach
 * again. Reads before a set, or after clearing, throw.
 */
package gov.va.vamf.vavideoconnect.utils

import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Extension that clears the implementing object from memory/cache
 * on the fragment view Lifecycle OnDestroy event
 *
 * Usage: var value: Any by autoCleared()
 */
class AutoClearedValue<T: Any>(
    val fragment: Fragment
) : ReadWriteProperty<Fragment, T> {

    private var _value: T? = null

    init {
        // Shared by both observers, so each view lifecycle gets one observer; resetting it on view
        // destroy lets a recreated view's onStart register again.
        var observerRegistered = false
        val viewObserver = object: DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                observerRegistered = false
                _value = null
            }
        }
        fragment
            .lifecycle
            .addObserver(object: DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    if (!observerRegistered) {
                        // The view lifecycle owner is read at onStart, when the fragment's view is
                        // normally present; reading it with no view throws.
                        fragment.viewLifecycleOwner.lifecycle.addObserver(viewObserver)
                        observerRegistered = true
                    }
                }
            })
    }

    /**
     * Throws before the first set and after the view's onDestroy has cleared the value.
     */
    override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
        return _value ?: throw IllegalStateException("should never call auto-cleared-value get when it might not be available")
    }

    override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
        _value = value
    }
}
