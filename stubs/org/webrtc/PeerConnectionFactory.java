// Stand-in for the WebRTC engine (org.webrtc): the served build's native core loads only on Android.
// Plain Java with only the members the app calls.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
  public static class InitializationOptions {
    public static class Builder {
      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }

    public static Builder builder(Context applicationContext) {
      return new Builder();
    }
  }

  public static class Options {}

  public static class Builder {
    public Builder setOptions(Options options) {
      return this;
    }

    public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) {
      return this;
    }

    public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      return new PeerConnectionFactory();
    }
  }

  /** There is no native library to load. */
  public static void initialize(InitializationOptions options) {}

  public static Builder builder() {
    return new Builder();
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    VideoTrack track = new VideoTrack(id);
    source.tracks.add(track);
    return track;
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack(id);
  }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
    return new PeerConnection(config, observer);
  }

  /** There is no native factory to free. */
  public void dispose() {}
}
