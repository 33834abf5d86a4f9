/*
 * Source-only annotation that attaches a message to classes or functions and may be repeated.
 */
package gov.va.vamf.vavideoconnect.utils.annotations

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
@Repeatable
@Retention(AnnotationRetention.SOURCE)
annotation class Optimize(val message: String)
