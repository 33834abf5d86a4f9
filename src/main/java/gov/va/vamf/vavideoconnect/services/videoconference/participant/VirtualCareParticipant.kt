package gov.va.vamf.vavideoconnect.services.videoconference.participant

import gov.va.vamf.vavideoconnect.data.model.Address
import gov.va.vamf.vavideoconnect.data.model.DirectChatInfo
import gov.va.vamf.vavideoconnect.data.model.ParticipantEventData
import gov.va.vamf.vavideoconnect.data.model.SilentSignal
import gov.va.vamf.vavideoconnect.data.model.VersionInformation
import gov.va.vamf.vavideoconnect.services.config.AppName
import gov.va.vamf.vavideoconnect.ui.directchat.DirectMessage

/**
 * VirtualCareParticipant representing a participant within the Virtual Care
 * platform represented with their Address and Version Information, local state
 * for silent signal and version awareness events, and direct messaging data.
 */
class VirtualCareParticipant (
    vcp: ParticipantEventData,
    private val signal: SilentSignal = SilentSignal(vcp.uuid, false),
    val address: Address? = null,
    private val versionInfo: VersionInformation = VersionInformation(),
    private val chat: DirectChatInfo = DirectChatInfo(listOf(), 0)
) : ConferenceParticipant(vcp) {

    // Contains the mask (optional) set for this Virtual Care Participant.
    private val mask: String = setMask()

    /**
     * A non-empty mask replaces the inherited name. An empty mask means none was found, and
     * hasMask relies on the same test.
     */
    override val name get() = if (mask.isEmpty()) { super.name } else { mask }

    /**
     * Determines if this VirtualCareParticipant has a mask, meaning it is
     * identified by a phone number or protocol.
     *
     * @return true when this participant has a mask, false otherwise.
     */
    fun hasMask() = mask.isNotEmpty()

    /**
     * Determines if this VirtualCareParticipant is actively screening for
     * Silent Signal events.
     *
     * @return true when watching, false otherwise.
     */
    fun isSilentSignalActive() = signal.silentSignal

    /**
     * Determines if the VirtualCareParticipant's app name is still pending
     * or it has missing features to display.
     *
     * @return true when action should be carried out, false otherwise.
     */
    fun isVersionAwarenessActive() = (
            version.appName == AppName.PENDING ||
                    version.missingFeatures.isNotEmpty())

    /**
     * Determines if the VirtualCareParticipant has new messages to read.
     * @return true to display a new message count, false otherwise.
     */
    fun isNewMessageAvailable() = chat.unread > 0

    /**
     * Determines if this VirtualCareParticipant has messages in the
     * DirectChatInfo<DirectMessage> chat property.
     * @return true if there are messages, false otherwise.
     */
    fun hasMessages() = chat.messages.isNotEmpty()

    /**
     * Returns the VirtualCareParticpant messages for chat when one
     * or more are known.
     * @return List of DirectMessage objects.
     */
    fun getMessages() = chat.messages

    /**
     * Returns the unread message count from the chat data.
     * @return Int representing the unread message count.
     */
    fun getUnread() = chat.unread

    /**
     * Compares this VirtualCareParticipant.version to the version provided in
     * the parameter to determine if the VersionInformation has changed.  This
     * indicates the app version/feature set available for this participant has
     * changed.
     *
     * @param version type VersionInformation to compare against.
     * @return boolean true when the object is not the same as the one known, false otherwise.
     */
    fun hasVersionAwarenessChange(version: VersionInformation) = this.version != version

    /**
     * Adds the DirectMessage provided in the parameter to a new VirtualCarePParticipant
     * based on this object's state with the addition of the messages and an updated
     * counter.
     *
     * @param directMessage Class representing a typed message within the
     * video visit experience used for Direct Message Chatting.
     *
     * @return VirtualCareParticipant with the message and updated unread count.
     */
    fun addMessage(directMessage: DirectMessage) : VirtualCareParticipant {

        // Convert messages to List<DirectMessage> type, add the new message.
        val messages = chat.messages.toMutableList()
        // Appending to a new list leaves the existing chat.messages unchanged, so this participant
        // stays as it was.
        messages.add(directMessage)

        // Create a DirectChatInfo data class with the new messages and increment
        // the unread count.
        val info = DirectChatInfo(
            messages,
            chat.unread + 1
        )

        // Passing this as the event data builds a fresh participant that recomputes its mask and
        // keeps signal, address and version. For example, an unread count of 2 becomes 3.
        return VirtualCareParticipant(this, signal, address, version, info)
    }

    /**
     * Creates and returns a VirtualCareParticipant from state to update the chat value
     * to have an unread count of zero ... used when viewing Messages.
     * @return VirtualCareParticipant with the unread chat data.
     */
    fun resetUnreadMessageCount() : VirtualCareParticipant {

        // Create a DirectChatInfo data class with the existing messages and reset
        // the unread count.
        val info = DirectChatInfo(
            chat.messages,
            0
        )

        // The message list is reused as is; only the count drops to zero, whatever it was.
        return VirtualCareParticipant(this, signal, address, version, info)
    }

    /**
     * Returns a copy of the VersionInformation.
     */
    val version : VersionInformation get() {
        // The copy is shallow: missingFeatures is the same list reference as in this participant's
        // version.
        return VersionInformation(
            versionInfo.appName,
            versionInfo.appVersion,
            versionInfo.missingFeatures)
    }

    /**
     * Clone functions return copies of this particpant with
     * the updated value for the state being changed.
     */
    fun clone() : VirtualCareParticipant =
        VirtualCareParticipant(this, signal, address, version, chat)

    /**
     * This is the only clone that swaps the wrapped event data. The mask is recomputed from ped,
     * while signal, address, version and chat carry over.
     */
    fun clone(ped: ParticipantEventData) : VirtualCareParticipant =
        VirtualCareParticipant(ped, signal, address, version, chat)

    /**
     * Each remaining clone wraps this participant and replaces only the field named by its
     * parameter, which shadows the property of the same name.
     */
    fun clone(signal: SilentSignal) : VirtualCareParticipant =
        VirtualCareParticipant(this, signal, address, version, chat)

    fun clone(address: Address) : VirtualCareParticipant =
        VirtualCareParticipant(this, signal, address, version, chat)

    fun clone(version: VersionInformation) : VirtualCareParticipant =
        VirtualCareParticipant(this, signal, address, version, chat)

    fun clone(chat: DirectChatInfo) : VirtualCareParticipant =
        VirtualCareParticipant(this, signal, address, version, chat)

    /**
     * Sets the mask value for containing either a phone number
     * or protocol value when those properties are found.  The
     * mask is set from one of those values if present or it is
     * simply empty.
     *
     * @return String field containing the mask value.
     */
    private fun setMask() : String {
        // Order matters: a participant that passes both checks gets the phone number mask, since
        // the first matching branch wins. The empty string is the "no mask" marker read by name
        // and hasMask.
        return when {
            isPhoneNumber() -> maskPhoneNumber()
            isProtocol() -> maskProtocol()
            else -> ""
        }
    }
}
