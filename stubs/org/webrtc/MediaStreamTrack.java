// Stand-in for the WebRTC engine (org.webrtc): the served build's native core loads only on Android.
// Plain Java with only the members the app calls.
package org.webrtc;

public class MediaStreamTrack {
  public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

  private final String id;
  private final String kind;
  private boolean enabled = true;

  MediaStreamTrack(String id, String kind) {
    this.id = id;
    this.kind = kind;
  }

  public String id() {
    return id;
  }

  public String kind() {
    return kind;
  }

  public boolean enabled() {
    return enabled;
  }

  public boolean setEnabled(boolean enable) {
    enabled = enable;
    return true;
  }

  /** There is no native track to free. */
  public void dispose() {}
}
