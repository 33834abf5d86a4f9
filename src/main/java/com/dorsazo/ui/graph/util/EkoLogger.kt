/*
 * A logging contract whose tag defaults to "EkoLogger".
 */
package com.dorsazo.ui.graph.util

interface EkoLogger {
  fun debug(
    tag: String = "EkoLogger",
    message: String,
  )

  fun error(
    tag: String = "EkoLogger",
    message: String,
    throwable: Throwable,
  )
}
