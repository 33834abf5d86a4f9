/*
 * Wraps participant event data from its PexipParticipant base and turns its raw string fields into
 * booleans and display text. Every flag property except isHandRaised compares one inherited string
 * field, ignoring case, against a fixed token such as YES, ON, IN, ALLOW or a role or service-type
 * name, so any other value reads as false. The phone and protocol helpers read the uri first and,
 * for protocols, fall back to displayName. They use the companion regexes to find a ten-digit
 * number before '@' or a scheme-prefixed address, then format or mask it, and they return an empty
 * string when nothing fits.
 */
package gov.va.vamf.vavideoconnect.services.videoconference.participant

import gov.va.vamf.vavideoconnect.data.model.ParticipantEventData
import gov.va.vamf.vavideoconnect.services.videoconference.CallService

open class ConferenceParticipant(conference: ParticipantEventData) : PexipParticipant(conference) {
    companion object {
        const val SERVICE_TYPE_GATEWAY = "gateway"
        const val SERVICE_TYPE_CONFERENCE = "conference"
        const val SERVICE_TYPE_CONNECTING = "connecting"
        const val SERVICE_TYPE_WAITING_ROOM = "waiting_room"
        const val SERVICE_TYPE_LECTURE = "lecture"
        const val SERVICE_TYPE_IVR = "ivr"
        const val SERVICE_TYPE_TEST_CALL = "test_call"
        const val PROTOCOL_TYPE_API = "api"
        const val PROTOCOL_TYPE_WEBRTC = "webrtc"
        const val PROTOCOL_TYPE_MSSIP = "mssip"
        const val PROTOCOL_TYPE_RTMP = "rtmp"
        /**
         * The host role is matched against the token "chair", not "host".
         */
        const val ROLE_TYPE_HOST = "chair"
        const val ROLE_TYPE_GUEST = "guest"
        private const val DENY = "DENY"
        private const val NO = "NO"
        private const val YES = "YES"
        private const val OFF = "OFF"
        private const val ON = "ON"
        private const val OUT = "OUT"
        private const val IN = "IN"
        const val PROTOCOL_TYPE_TEAMS = "teams"
        private const val ALLOW = "ALLOW"
        const val PHONE_FORMAT = "($1) $2-$3"
        const val PHONE_MASK = "(xxx) xxx-$3"
        const val PROTOCOL_TYPE_SIP = "sip"

        /**
         * Ten digits immediately before '@'; find on "sip:15551234567@host" cannot match from the
         * leading 1, so it captures "5551234567".
         */
        val PHONE_RAW_REGEX = Regex("(\\d{10})@")
        /**
         * Splits the ten captured digits 3-3-rest, which feed $1, $2 and $3 in PHONE_FORMAT and
         * PHONE_MASK.
         */
        val PHONE_FORMAT_REGEX = Regex("(\\d{3})(\\d{3})(\\d+)")
        // Matches every character of the user part except the first and the last one
        val PROTOCOL_MASK_REGEX = Regex("(?<=.)[^@\\n](?=[^@\\n]*[^@\\n]@)")
        /**
         * Strips a leading alphanumeric scheme and its colon, such as "sip:".
         */
        val PROTOCOL_PREFIX_REGEX = Regex("^[a-zA-Z0-9]+:")
        /**
         * Whole-string match: the first character must not be '+', and an optional run ending in
         * ':' may follow. After that comes a dotted or quoted user part, then '@' and any host.
         */
        val PROTOCOL_REGEX = Regex("^[^+](.*:)?(([^<>()\\[\\]\\\\.,;:\\s@\"]+(\\.[^<>()\\[\\]\\\\.,;:\\s@\"]+)*)|(\".+\"))@(.+)$")
    }

    open val name: String
        get() {
            // An empty overlay falls back to displayName.
            return overlay.ifEmpty { displayName }
        }
    val isCallDirectionIn: Boolean
        get() {
            return callDirection.equals(IN, ignoreCase = true)
        }
    val isCallDirectionOut: Boolean
        get() {
            return callDirection.equals(OUT, ignoreCase = true)
        }
    val isDisconnectSupported: Boolean
        get() {
            return disconnectSupported.equals(YES, ignoreCase = true)
        }
    val isMediaEncrypted: Boolean
        get() {
            return encryption.equals(ON, ignoreCase = true)
        }
    val isFeccSupported: Boolean
        get() {
            return feccSupported.equals(YES, ignoreCase = true)
        }
    val isAudioOnly: Boolean
        get() {
            return audioOnlyCall.equals(YES, ignoreCase = true)
        }
    val isMuted: Boolean
        get() {
            return muted.equals(YES, ignoreCase = true)
        }
    val isPresenting: Boolean
        get() {
            return presenting.equals(YES, ignoreCase = true)
        }
    val isVideoCall: Boolean
        get() {
            return videoCall.equals(YES, ignoreCase = true)
        }
    val isMuteSupported: Boolean
        get() {
            return muteSupported.equals(YES, ignoreCase = true)
        }
    val isPresentationSupported: Boolean
        get() {
            return presentationSupported.equals(YES, ignoreCase = true)
        }
    val isHost: Boolean
        get() {
            return role.equals(ROLE_TYPE_HOST, ignoreCase = true)
        }
    val isGuest: Boolean
        get() {
            return role.equals(ROLE_TYPE_GUEST, ignoreCase = true)
        }
    val isRxPresentationAllowed: Boolean
        get() {
            return rxPresentationPolicy.equals(ALLOW, ignoreCase = true)
        }
    val isTransferSupported: Boolean
        get() {
            return transferSupported.equals(YES, ignoreCase = true)
        }
    val isConnecting: Boolean
        get() {
            return serviceType.equals(SERVICE_TYPE_CONNECTING, ignoreCase = true)
        }
    val isInWaitingRoom: Boolean
        get() {
            return serviceType.equals(SERVICE_TYPE_WAITING_ROOM, ignoreCase = true)
        }
    val isServiceTypeIvr: Boolean
        get() {
            return serviceType.equals(SERVICE_TYPE_IVR, ignoreCase = true)
        }
    val isHandRaised: Boolean
        get() {
            // A buzzTime of zero or below counts as no raised hand.
            return buzzTime > 0
        }

    fun maskPhoneNumber(): String {
        return replacePhoneNumber(PHONE_MASK)
    }

    fun formatPhoneNumber(): String {
        return replacePhoneNumber(PHONE_FORMAT)
    }

    fun maskProtocol(): String {
        // Masks the formatted address, so "sip:alice@host" becomes "alice@host" and then
        // "a***e@host". An address without '@', or with a user part of two characters or fewer,
        // comes back unmasked.
        return PROTOCOL_MASK_REGEX.replace(formatProtocol(), "*")
    }

    fun formatProtocol(): String {
        // The uri is used only when all of it matches PROTOCOL_REGEX and it really starts with a
        // scheme. A matching uri with no prefix falls through to displayName.
        if (uri?.let { PROTOCOL_REGEX.matches(it) } == true) {
            val protocol = uri?.replaceFirst(PROTOCOL_PREFIX_REGEX, "")
            if (protocol != null && protocol != uri) {
                return protocol
            }
        }
        // displayName is not checked against PROTOCOL_REGEX. Any scheme-prefixed name is returned
        // stripped, and a name without a prefix gives "".
        val protocol = displayName.replaceFirst(PROTOCOL_PREFIX_REGEX, "")
        if (protocol != displayName) {
            return protocol
        }

        return ""
    }

    fun isProtocol(): Boolean {
        // PROTOCOL_REGEX is anchored, so the uri and displayName must each fit the pattern as a
        // whole.
        return doesUriMatch(PROTOCOL_REGEX) || PROTOCOL_REGEX.matches(displayName)
    }

    fun isPhoneNumber(): Boolean {
        // The uri may hold the ten digits and '@' anywhere, but displayName must be exactly ten
        // digits followed by '@'.
        return doesUriMatch(PHONE_RAW_REGEX) || PHONE_RAW_REGEX.matches(displayName)
    }

    fun isUsingApp(): Boolean {
        // Only the api and webrtc protocols count as the app; sip, mssip, rtmp, teams and any
        // other value do not.
        return protocol.equals(PROTOCOL_TYPE_API, ignoreCase = true) ||
                protocol.equals(PROTOCOL_TYPE_WEBRTC, ignoreCase = true)
    }

    fun isCurrentUser(): Boolean {
        return uuid == CallService.participantUuid
    }

    private fun doesUriMatch(regex: Regex): Boolean {
        // A null uri never matches, and find accepts a match anywhere in the string.
        return uri?.let { regex.find(it) } != null
    }

    private fun replacePhoneNumber(phoneFormat: String): String {
        var number = ""
        uri?.let {
            // Gives "" when the uri is null or holds no ten digits before '@'. Otherwise
            // 5551234567 becomes "(555) 123-4567" with PHONE_FORMAT or "(xxx) xxx-4567" with
            // PHONE_MASK.
            number = PHONE_RAW_REGEX.find(it)?.groupValues?.get(1)
                ?.replaceFirst(PHONE_FORMAT_REGEX, phoneFormat).orEmpty()
        }
        return number
    }
}
