// Stand-in for the WebRTC engine (org.webrtc): the served build's native core loads only on Android.
// Plain Java with only the members the app calls.
package org.webrtc;

import java.util.List;

/** One media section: what it sends, in which streams, and the remote track it receives into. */
public class RtpTransceiver {
  final MediaStreamTrack.MediaType mediaType;
  final RtpSender sender;
  final List<String> streamIds;
  final String senderId;
  private final RtpReceiver receiver;

  RtpTransceiver(MediaStreamTrack.MediaType mediaType, MediaStreamTrack track, List<String> streamIds, String senderId, MediaStreamTrack remoteTrack) {
    this.mediaType = mediaType;
    this.sender = new RtpSender(track);
    this.streamIds = streamIds;
    this.senderId = senderId;
    this.receiver = new RtpReceiver(remoteTrack);
  }

  public RtpSender getSender() {
    return sender;
  }

  public RtpReceiver getReceiver() {
    return receiver;
  }
}
