/*
 * Checks versionCompare on dotted versions: parts compare as numbers (1.12.11 beats 1.9.99), 1.12
 * equals 1.12.0, and a "v" prefix or a null receiver gives INVALID.
 */
package gov.va.vamf.vavideoconnect.utils

import org.junit.Assert.assertEquals
import org.junit.Test

/** The version rule behind the update prompts and the launch's version check. */
class VersionCompareTest {
    @Test
    fun comparesPartByPartAndRejectsMalformedVersions() {
        assertEquals(VersionComparison.LESSER, "1.12.11".versionCompare("1.13.0"))
        assertEquals(VersionComparison.BIGGER, "1.12.11".versionCompare("1.9.99"))
        assertEquals(VersionComparison.EQUAL, "1.12".versionCompare("1.12.0"))
        assertEquals(VersionComparison.INVALID, "1.12.11".versionCompare("v1.13"))
        assertEquals(VersionComparison.INVALID, null.versionCompare("1.0"))
    }
}
