/*
 * Holds the filter library's version string as a compile-time constant.
 */
package com.pelbefen.filter

internal object FilterBuildConfig {
  const val VERSION = "1.3.1"
}
