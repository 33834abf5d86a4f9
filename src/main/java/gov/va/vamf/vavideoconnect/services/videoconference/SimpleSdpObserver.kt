package gov.va.vamf.vavideoconnect.services.videoconference

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Every method has a default implementation that does nothing, so subclasses only need to
 * override the callbacks they actually care about.
 */
open class SimpleSdpObserver : SdpObserver {
    override fun onCreateSuccess(sessionDescription: SessionDescription?) {
    }

    override fun onSetSuccess() {
    }

    /**
     * Failures are dropped unless a subclass overrides these methods.
     */
    override fun onCreateFailure(error: String?) {
    }

    override fun onSetFailure(error: String?) {
    }
}
