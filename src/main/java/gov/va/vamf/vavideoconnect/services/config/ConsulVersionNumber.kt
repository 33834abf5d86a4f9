/*
 * Splits a dotted version string into integers and exposes the first three as major, minor and
 * patch, with -1 for any part that is missing or not a number.
 */
package gov.va.vamf.vavideoconnect.services.config

class ConsulVersionNumber(version: String) {
    private companion object {
        private const val MAJOR = 0
        private const val MINOR = 1
        private const val PATCH = 2
    }

    private val values: List<Int>

    init {
        values = version.split('.').map { it.toIntOrNull() ?: -1 }
    }

    val major
        get() = getValue(MAJOR)

    val minor
        get() = getValue(MINOR)

    val patch
        get() = getValue(PATCH)

    /**
     * For "2.5", values is [2, 5], so index 2 for patch is out of range and returns -1.
     */
    private fun getValue(index: Int): Int {
        return if (values.size > index) {
            values[index]
        } else {
            -1
        }
    }
}
