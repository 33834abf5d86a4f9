package gov.va.vamf.vavideoconnect.utils

/* **************************************************************************
 * File: VersionComparison.kt
 *
 * Summary: The version comparison enum. This represents the status between
 *  two different versions.
 *
 **************************************************************************** */

enum class VersionComparison {
    EQUAL,
    BIGGER,
    LESSER,
    INVALID
}
