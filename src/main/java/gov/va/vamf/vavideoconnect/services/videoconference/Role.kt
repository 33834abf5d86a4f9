/*
 * Lists participant roles, each mapped to its vsisText word. Only HOST and GUEST map to plural
 * words.
 */
package gov.va.vamf.vavideoconnect.services.videoconference

/**
 * Valid values for the role enumeration.
 */
enum class Role {
    HOST,
    CHAIR,
    GUEST,
    NONE;

    val vsisText: String
        get() = when (this) {
            HOST -> "hosts"
            CHAIR -> "chair"
            GUEST -> "guests"
            NONE -> "none"
        }
}
