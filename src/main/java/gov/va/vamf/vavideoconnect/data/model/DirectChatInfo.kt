package gov.va.vamf.vavideoconnect.data.model

import gov.va.vamf.vavideoconnect.ui.directchat.DirectMessage

/**
 * Direct chat messages and the number of unread ones
 */
data class DirectChatInfo(
        val messages: List<DirectMessage>,
        val unread: Int
)
