// Stand-in for the WebRTC engine (org.webrtc): the served build's native core loads only on Android.
// Plain Java with only the members the app calls.
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
