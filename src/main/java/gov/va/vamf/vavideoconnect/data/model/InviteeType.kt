/*
 * Marks whether an invited participant joins as host or guest.
 */
package gov.va.vamf.vavideoconnect.data.model

enum class InviteeType {
    HOST, GUEST
}
