package gov.va.vamf.vavideoconnect.ui.videoconference

import androidx.lifecycle.Observer

/**
 * An implementation of [Observer] that calls [function] when [onChanged] is called.
 *
 * This class is useful if a generic [Observer] is needed without the need to create a new
 * [Observer] type.
 *
 * @property function The function called with each value passed into [onChanged]
 */
private class FunctionObserver<T>(
    private val function: (T) -> Unit
) : Observer<T?> {
  override fun onChanged(value: T?) {
    // Unchecked cast, so a null value reaches function without a runtime check.
    function(value as T)
  }

  // Two observers are equal when they wrap the same function
  override fun equals(other: Any?): Boolean {
    // equals and hashCode both use only function, keeping them consistent for hashing.
    if (other is FunctionObserver<*>) {
      return function == other.function
    }
    return false
  }

  override fun hashCode(): Int {
    return function.hashCode()
  }
}
