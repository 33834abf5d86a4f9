/*
 * One chat entry; the sender is mutable, unlike the id and the text.
 */
package gov.va.vamf.vavideoconnect.services.videoconference

data class ChatMessage(val uuid: String, var sender: String, val message: String)
