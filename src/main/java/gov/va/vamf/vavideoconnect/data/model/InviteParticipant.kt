/*
 * Pairs an invite channel and its target data with the invitee's role.
 */
package gov.va.vamf.vavideoconnect.data.model

data class InviteParticipant(
        val inviteMethod: InviteMethod,
        val inviteData: String,
        val inviteeType: InviteeType
)
