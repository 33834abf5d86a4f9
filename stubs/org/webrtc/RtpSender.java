// Stand-in for the WebRTC engine (org.webrtc): the served build's native core loads only on Android.
// Plain Java with only the members the app calls.
package org.webrtc;

public class RtpSender {
  private final MediaStreamTrack track;

  RtpSender(MediaStreamTrack track) {
    this.track = track;
  }

  public MediaStreamTrack track() {
    return track;
  }
}
