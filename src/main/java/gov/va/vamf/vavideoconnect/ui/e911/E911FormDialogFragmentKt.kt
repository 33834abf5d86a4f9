package gov.va.vamf.vavideoconnect.ui.e911

import gov.va.vamf.vavideoconnect.services.videoconference.participant.VirtualCareParticipant

/**
 * VirtualCareParticipant Extension to return the name, followed by the address city in
 * parentheses when the city is present.
 */
fun VirtualCareParticipant.getE911DisplayName() : String {
    // Example: name "Guest" with city "Austin" gives "Guest (Austin)"; a null or blank city gives
    // just "Guest".
    return if (address?.city.isNullOrBlank()) {
        name
    } else {
        "$name (${address?.city})"
    }
}
