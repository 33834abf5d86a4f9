/*
 * Enum of two message kinds, each carrying its own name as text.
 */
package gov.va.vamf.vavideoconnect.services.api.vsis.response

enum class MessageType(val text: String) {
    PERSISTENT("PERSISTENT"),
    TRANSIENT("TRANSIENT"),
}
