/*
 * Declares four fixed reason constants with no fields or behaviour.
 */
package gov.va.vamf.vavideoconnect.utils.annotations

enum class TechDebtReason {
    COMPLEX,
    DOCUMENTATION,
    OTHER,
    SRP
}
