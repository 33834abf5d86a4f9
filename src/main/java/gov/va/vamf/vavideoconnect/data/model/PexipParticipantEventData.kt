/*
 * Holds one participant record from a Pexip participant event, with each property bound by
 * @SerializedName to a snake_case JSON key so Gson can map it to and from the payload. Every
 * property overrides ParticipantEventData, so other code can work against that interface instead
 * of this class. The companion object keeps the wire key names as public constants and the
 * fallback values as private ones. The annotations read those constants, so a key name is changed
 * in one place. Many yes/no flags are typed as strings such as "YES" or "NO" rather than Booleans,
 * matching how the payload carries them.
 */
package gov.va.vamf.vavideoconnect.data.model

import com.google.gson.annotations.SerializedName

/**
 * When built from Kotlin, only uri, vendor, apiUrl and roomId must be passed, and roomId may be
 * null. Every other property falls back to its listed default, for example role "guest" and muted
 * "YES". The presentationSupported default is the literal "NO", which has the same value as
 * DEFAULT_NO.
 */
data class PexipParticipantEventData(
    @SerializedName(BUZZ_TIME_KEY)
    override val buzzTime: Int = 0,
    @SerializedName(CALL_DIRECTION_KEY)
    override val callDirection: String = "",
    @SerializedName(CALL_TAG_KEY)
    override val callTag: String = "",
    @SerializedName(DISCONNECT_SUPPORTED_KEY)
    override val disconnectSupported: String = DEFAULT_YES,
    @SerializedName(DISPLAY_NAME_KEY)
    override val displayName: String = "",
    @SerializedName(ENCRYPTION_STATUS_KEY)
    override val encryption: String = DEFAULT_OFF,
    @SerializedName(EXTERNAL_NODE_UUID_KEY)
    override val externalNode: String = "",
    @SerializedName(FECC_SUPPORTED_KEY)
    override val feccSupported: String = DEFAULT_NO,
    @SerializedName(HAS_MEDIA_KEY)
    override val hasMedia: Boolean = false,
    @SerializedName(SHOW_LIVE_CAPTIONS_KEY)
    override val showLiveCaptions: Boolean = false,
    @SerializedName(IS_AUDIO_ONLY_CALL_KEY)
    override val audioOnlyCall: String = DEFAULT_NO,
    @SerializedName(IS_CONJOINED_KEY)
    override val isConjoined: Boolean = false,
    @SerializedName(IS_EXTERNAL_KEY)
    override val isExternal: Boolean = false,
    @SerializedName(IS_IDP_AUTHENTICATED_KEY)
    override val isIdpAuthenticated: Boolean = false,
    @SerializedName(IS_MAIN_VIDEO_DROPPED_OUT_KEY)
    override val isMainVideoDroppedOut: Boolean = false,
    @SerializedName(IS_MUTED_KEY)
    override val muted: String = DEFAULT_YES,
    @SerializedName(IS_PRESENTING_KEY)
    override val presenting: String = DEFAULT_NO,
    @SerializedName(IS_STREAMING_KEY)
    override val isStreaming: Boolean = false,
    @SerializedName(IS_VIDEO_CALL_KEY)
    override val videoCall: String = DEFAULT_NO,
    @SerializedName(IS_VIDEO_MUTED_KEY)
    override val isVideoMuted: Boolean = false,
    @SerializedName(IS_VIDEO_SILENT_KEY)
    override val isVideoSilent: Boolean = false,
    @SerializedName(LAYOUT_GROUP)
    override val layoutGroup: String = "",
    @SerializedName(LOCAL_ALIAS_KEY)
    override val localAlias: String = "",
    @SerializedName(MUTE_SUPPORTED_KEY)
    override val muteSupported: String = DEFAULT_YES,
    @SerializedName(NEEDS_PRESENTATION_IN_MIX_KEY)
    override val needsPresentationInMix: Boolean = false,
    @SerializedName(OVERLAY_KEY)
    override val overlay: String = "",
    @SerializedName(PRESENTATION_SUPPORTED_KEY)
    override val presentationSupported: String = "NO",
    @SerializedName(PROTOCOL_KEY)
    override val protocol: String = "",
    @SerializedName(RECEIVE_FROM_AUDIO_MIX_KEY)
    override val receiveFromAudioMix: String = "",
    @SerializedName(ROLE_KEY)
    override val role: String = DEFAULT_ROLE,
    @SerializedName(RX_PRESENTATION_POLICY_KEY)
    override val rxPresentationPolicy: String = DEFAULT_DENY,
    @SerializedName(SEND_TO_AUDIO_MIX_KEY)
    override val sendToAudioMix: List<AudioMix> = emptyList(),
    @SerializedName(SERVICE_TYPE_KEY)
    override val serviceType: String = "",
    @SerializedName(SPOTLIGHT_KEY)
    override val spotlight: Int = 0,
    @SerializedName(START_TIME_KEY)
    override val startTime: Float = 0.0f,
    @SerializedName(TRANSFER_SUPPORTED_KEY)
    override val transferSupported: String = DEFAULT_YES,
    @SerializedName(UUID_KEY)
    override val uuid: String = "",

    @SerializedName(URI_KEY)
    override val uri: String,
    @SerializedName(VENDOR_KEY)
    override val vendor: String,
    @SerializedName(API_URL_KEY)
    override val apiUrl: String,

    @SerializedName("room_id")
    override val roomId: Int?
) : ParticipantEventData {

    // The key constants are const val because annotation arguments must be compile-time constants.
    companion object {
        /**
         * These are private, so only the defaults in this class use them. String flags default to
         * one of these upper-case values.
         */
        private const val DEFAULT_DENY = "DENY"
        private const val DEFAULT_NO = "NO"
        private const val DEFAULT_OFF = "OFF"
        /**
         * Unlike the upper-case flag defaults, the role default is lower-case.
         */
        private const val DEFAULT_ROLE = "guest"
        private const val DEFAULT_YES = "YES"

        /**
         * These keys are public and in alphabetical order. Each one must match the JSON field name
         * exactly, including case, or the property will not map to that field.
         */
        const val API_URL_KEY = "api_url"
        const val BUZZ_TIME_KEY = "buzz_time"
        const val CALL_DIRECTION_KEY = "call_direction"
        const val CALL_TAG_KEY = "call_tag"
        const val DISCONNECT_SUPPORTED_KEY = "disconnect_supported"
        const val DISPLAY_NAME_KEY = "display_name"
        const val ENCRYPTION_STATUS_KEY = "encryption"
        const val EXTERNAL_NODE_UUID_KEY = "external_node_uuid"
        const val FECC_SUPPORTED_KEY = "fecc_supported"
        const val HAS_MEDIA_KEY = "has_media"
        const val SHOW_LIVE_CAPTIONS_KEY = "show_live_captions"
        const val IS_AUDIO_ONLY_CALL_KEY = "is_audio_only_call"
        const val IS_CONJOINED_KEY = "is_conjoined"
        const val IS_EXTERNAL_KEY = "is_external"
        const val IS_IDP_AUTHENTICATED_KEY = "is_idp_authenticated"
        const val IS_MAIN_VIDEO_DROPPED_OUT_KEY = "is_main_video_dropped_out"
        const val IS_MUTED_KEY = "is_muted"
        const val IS_PRESENTING_KEY = "is_presenting"
        /**
         * The wire name adds "_conference", while the property it maps to is isStreaming.
         */
        const val IS_STREAMING_KEY = "is_streaming_conference"
        const val IS_VIDEO_CALL_KEY = "is_video_call"
        const val IS_VIDEO_MUTED_KEY = "is_video_muted"
        const val IS_VIDEO_SILENT_KEY = "is_video_silent"
        /**
         * This is the only key constant here without the _KEY suffix. It is referenced as
         * LAYOUT_GROUP.
         */
        const val LAYOUT_GROUP = "layout_group"
        const val LOCAL_ALIAS_KEY = "local_alias"
        const val MUTE_SUPPORTED_KEY = "mute_supported"
        const val NEEDS_PRESENTATION_IN_MIX_KEY = "needs_presentation_in_mix"
        /**
         * The JSON field is overlay_text, while the property it maps to is overlay.
         */
        const val OVERLAY_KEY = "overlay_text"
        const val PRESENTATION_SUPPORTED_KEY = "presentation_supported"
        const val PROTOCOL_KEY = "protocol"
        const val RECEIVE_FROM_AUDIO_MIX_KEY = "receive_from_audio_mix"
        const val ROLE_KEY = "role"
        /**
         * The roomId annotation spells out "room_id" as a literal instead of using this constant.
         * The two strings must stay equal for roomId to keep mapping to the same field.
         */
        const val ROOM_ID_KEY = "room_id"
        const val RX_PRESENTATION_POLICY_KEY = "rx_presentation_policy"
        /**
         * The JSON key is plural and carries a list of AudioMix values. It maps to sendToAudioMix,
         * which defaults to an empty list.
         */
        const val SEND_TO_AUDIO_MIX_KEY = "send_to_audio_mixes"
        const val SERVICE_TYPE_KEY = "service_type"
        const val SPOTLIGHT_KEY = "spotlight"
        const val START_TIME_KEY = "start_time"
        const val TRANSFER_SUPPORTED_KEY = "transfer_supported"
        /**
         * The uri, vendor and api_url keys map to constructor parameters with no defaults, so
         * Kotlin callers must always supply values for them.
         */
        const val URI_KEY = "uri"
        const val UUID_KEY = "uuid"
        const val VENDOR_KEY = "vendor"
    }
}
