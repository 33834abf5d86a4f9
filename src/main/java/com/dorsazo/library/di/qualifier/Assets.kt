package com.dorsazo.library.di.qualifier

import javax.inject.Qualifier

/**
 * Qualifier telling apart bindings of the same type tagged Assets.
 */
@Suppress("unused")
@Qualifier
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER)
@kotlin.annotation.Retention(AnnotationRetention.RUNTIME) // Make this annotation accessible at runtime via reflection.
annotation class Assets
