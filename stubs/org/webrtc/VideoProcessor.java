// Stand-in for the WebRTC engine (org.webrtc): the served build's native core loads only on Android.
// Plain Java with only the members the app calls.
package org.webrtc;

public interface VideoProcessor extends CapturerObserver {
  class FrameAdaptationParameters {
    public final boolean drop;

    public FrameAdaptationParameters(boolean drop) {
      this.drop = drop;
    }
  }

  /** Hands the frame on to onFrameCaptured(frame) unless the parameters drop it. */
  default void onFrameCaptured(VideoFrame frame, FrameAdaptationParameters parameters) {
    if (frame != null && (parameters == null || !parameters.drop)) {
      onFrameCaptured(frame);
    }
  }

  void setSink(VideoSink sink);
}
