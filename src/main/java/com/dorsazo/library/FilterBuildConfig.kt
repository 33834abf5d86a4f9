/*
 * Holds the library version string as a compile-time constant.
 */
package com.dorsazo.library

object FilterBuildConfig {
  const val VERSION = "1.3.1"
}
