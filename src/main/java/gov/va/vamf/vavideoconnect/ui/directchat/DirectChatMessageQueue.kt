/*
 * Holds a participant uuid and name that queueFirstMessage records as a pending first chat.
 */
package gov.va.vamf.vavideoconnect.ui.directchat

data class DirectChatMessageQueue(val uuid: String, val name: String)
