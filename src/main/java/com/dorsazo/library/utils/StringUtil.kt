/*
 * Text and firmware-version helpers: scrubbing characters from strings, ordering version strings
 * of the form major.minor.rev with an optional beta suffix, and cutting byte arrays at their first
 * zero byte.
 */
package com.dorsazo.library.utils

import java.util.regex.Pattern

object StringUtil {
    fun replaceUnprintableChars(text: String, replacement: String): String {
        // Three passes run in turn, each putting the replacement in place of every matching
        // character: first non-ASCII, then control characters other than CR, LF and tab, then
        // anything in Unicode category C.
        return text
            .replace(Regex("[^\\x00-\\x7F]"), replacement)
            .replace(Regex("[\\p{Cntrl}&&[^\r\n\t]]"), replacement)
            .replace(Regex("\\p{C}"), replacement)
    }

    // Get version components, e.g. "1.2.3beta4" => (1,2,3,4)
    private fun getVersionNumbers(ver: String): IntArray {
        val pattern = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(beta(\\d*))?")
        val matches = pattern.matcher(ver)
        require(matches.matches()) { "Malformed FW version" }
        val major = matches.group(1).toInt()
        val minor = matches.group(2).toInt()
        val rev = matches.group(3).toInt()
        val beta = when {
            // A version with no beta suffix gets Int.MAX_VALUE, so it outranks every beta of the
            // same version; a bare "beta" counts as beta 1.
            matches.group(4) == null -> Int.MAX_VALUE
            matches.group(5).isEmpty() -> 1
            else -> matches.group(5).toInt()
        }
        return intArrayOf(major, minor, rev, beta)
    }

    // Compares Eko Core FW versions. Returns true if test >= base
    fun isFirmwareNewerOrEqual(test: String, base: String): Boolean {
        try {
            if (test == base) {
                return true
            }
            val testV = getVersionNumbers(test)
            val baseV = getVersionNumbers(base)
            // Components are compared left to right; e.g. "1.2.3" vs "1.2.3beta4" first differ at
            // beta, where MAX_VALUE > 4, so the result is true.
            for (i in testV.indices) {
                if (testV[i] != baseV[i]) {
                    return testV[i] > baseV[i]
                }
            }
            return true
        } catch (e: Exception) {
            // A malformed string fails the require check and gives false, unless both strings are
            // identical.
            return false
        }
    }

    /**
     * Trim the Null marked data in byte array
     *
     * @receiver ByteArray
     * @return ByteArray
     */
    fun ByteArray.trimNull(): ByteArray {
        val n = this.size
        var p = -1
        for (i in 0 until n) {
            if (this[i] == 0.toByte()) {
                p = i
                break
            }
        }
        // With no zero byte the same array instance is returned; otherwise the bytes before the
        // first zero are copied.
        return if (p== -1) this else this.copyOfRange(0,p)
    }
}
