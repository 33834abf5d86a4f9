/*
 * Wraps a one-argument lambda as a lifecycle Observer that forwards each value to it. Equality and
 * hashing use the wrapped function, so two wrappers of the same lambda count as one observer.
 */
package gov.va.vamf.vavideoconnect.ui.e911

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class E911FormDialogFragmentObserver(private val function: Function1<Any?, Unit>) :
    Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(o: Any?) {
        function(o)
    }

    override fun equals(o: Any?): Boolean {
        if (o is Observer<*> && o is FunctionAdapter) {
            return getFunctionDelegate() == o.getFunctionDelegate()
        }
        return false
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
