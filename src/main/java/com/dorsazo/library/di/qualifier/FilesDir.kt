/*
 * A qualifier annotation, kept at runtime, that tells a FilesDir binding on functions, parameters
 * or fields apart from other bindings of the same type.
 */
package com.dorsazo.library.di.qualifier

import javax.inject.Qualifier
import kotlin.annotation.AnnotationRetention.RUNTIME
import kotlin.annotation.AnnotationTarget.FIELD
import kotlin.annotation.AnnotationTarget.FUNCTION
import kotlin.annotation.AnnotationTarget.VALUE_PARAMETER

@Qualifier
@Target(FUNCTION, VALUE_PARAMETER, FIELD)
@Retention(RUNTIME)
annotation class FilesDir
