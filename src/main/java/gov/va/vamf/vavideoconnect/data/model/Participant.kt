/*
 * Models a participant whose identity is its uuid alone: equality and hash ignore name and
 * address, and the display text adds the city when one is set.
 */
package gov.va.vamf.vavideoconnect.data.model

data class Participant(val uuid: String?, val name: String, var address: Address? = null) {
    override fun toString() = if (address?.city.isNullOrBlank()) name else "$name (${address?.city})"
    override fun equals(other: Any?) = other is Participant && uuid == other.uuid
    override fun hashCode() = uuid.hashCode()
}
