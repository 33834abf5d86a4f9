/*
 * One chat line with its text, uuid, sender and timestamp; only sender can be reassigned.
 */
package gov.va.vamf.vavideoconnect.ui.directchat

data class DirectMessage(val message: String, val uuid: String, var sender: String, val timestamp: String)
