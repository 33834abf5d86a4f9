/*
 * Lists the three channels through which a participant can be invited.
 */
package gov.va.vamf.vavideoconnect.data.model

enum class InviteMethod {
    PHONE, EMAIL, PROTOCOL
}
