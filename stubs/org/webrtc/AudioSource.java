// Stand-in for the WebRTC engine (org.webrtc): the served build's native core loads only on Android.
// Plain Java with only the members the app calls.
package org.webrtc;

public class AudioSource {
  AudioSource() {}

  /** There is no native source to free. */
  public void dispose() {}
}
