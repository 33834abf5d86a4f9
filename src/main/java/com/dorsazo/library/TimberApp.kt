/*
 * Provides a Java-static plant entry point whose body is empty.
 */
package com.dorsazo.library

import kotlin.jvm.JvmStatic

object TimberApp {
  @JvmStatic
  fun plant() {}
}
