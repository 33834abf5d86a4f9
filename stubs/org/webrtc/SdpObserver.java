// Stand-in for the WebRTC engine (org.webrtc): the served build's native core loads only on Android.
// Plain Java with only the members the app calls.
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription sdp);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
