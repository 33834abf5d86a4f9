// Stand-in for the WebRTC engine (org.webrtc): the served build's native core loads only on Android.
// Plain Java with only the members the app calls.
package org.webrtc;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Signalling without media. createOffer writes an SDP offer for the transceivers;
 * setLocalDescription gathers one host candidate per media section; setRemoteDescription checks
 * the answer against the offer, reports the remote tracks it sends and, once both sides have ICE
 * credentials, connects at once (no packets have to travel). Callbacks run on the calling
 * thread. Stats carry zero packet counters, since no RTP flows.
 */
public class PeerConnection {
  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
  }

  public static class IceServer {
    public final List<String> urls;

    private IceServer(List<String> urls) {
      this.urls = urls;
    }

    public static Builder builder(String url) {
      return new Builder(url);
    }

    public static class Builder {
      private final String url;

      private Builder(String url) {
        this.url = url;
      }

      public IceServer createIceServer() {
        return new IceServer(Collections.singletonList(url));
      }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  private static final SecureRandom RANDOM = new SecureRandom();
  private static final String ICE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  private final Observer observer;
  private final List<RtpTransceiver> transceivers = new ArrayList<>();
  private final List<IceCandidate> remoteCandidates = new ArrayList<>();
  private final Map<String, MediaStream> remoteStreams = new HashMap<>();
  private final Set<RtpTransceiver> receiving = new HashSet<>();
  private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
  private final String fingerprint;
  private int sessionVersion = 2;
  private String ufrag;
  private String pwd;
  private String gatheredUfrag;
  private String connectedCredentials;
  private SessionDescription localDescription;

  /**
   * The configuration is ignored here, so ICE servers, bundle policy and SDP semantics have no
   * effect, unlike the real engine, which applies them to the connection.
   */
  PeerConnection(RTCConfiguration config, Observer observer) {
    this.observer = observer;
    StringBuilder print = new StringBuilder();
    for (int i = 0; i < 32; i++) {
      print.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
    }
    fingerprint = print.toString();
  }

  public List<RtpSender> getSenders() {
    List<RtpSender> senders = new ArrayList<>();
    for (RtpTransceiver transceiver : transceivers) {
      senders.add(transceiver.sender);
    }
    return senders;
  }

  public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    MediaStreamTrack.MediaType type = track instanceof VideoTrack
        ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
    return add(type, track, streamIds).sender;
  }

  public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType) {
    return add(mediaType, null, Collections.emptyList());
  }

  private RtpTransceiver add(MediaStreamTrack.MediaType type, MediaStreamTrack track, List<String> streamIds) {
    boolean video = type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
    MediaStreamTrack remote = video ? new VideoTrack(token(36)) : new AudioTrack(token(36));
    RtpTransceiver transceiver = new RtpTransceiver(type, track, streamIds, token(36), remote);
    transceivers.add(transceiver);
    return transceiver;
  }

  /** Ids use letters and digits only; ICE credentials may also use '+' and '/'. */
  private static String token(int length) {
    StringBuilder token = new StringBuilder();
    for (int i = 0; i < length; i++) {
      token.append(ICE_CHARS.charAt(RANDOM.nextInt(length > 24 ? 62 : ICE_CHARS.length())));
    }
    return token.toString();
  }

  /** A restart (the IceRestart constraint) or the first offer takes new ICE credentials. */
  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    boolean restart = ufrag == null;
    // Only the IceRestart constraint is read; other mandatory pairs, such as OfferToReceiveAudio,
    // have no effect here, unlike the real engine.
    for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
      restart |= pair.getKey().equals("IceRestart") && pair.getValue().equals("true");
    }
    if (restart) {
      ufrag = token(4);
      pwd = token(24);
    }
    StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " " + sessionVersion++ + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
    Set<String> streams = new LinkedHashSet<>();
    for (int i = 0; i < transceivers.size(); i++) {
      sdp.append(' ').append(i);
      streams.addAll(transceivers.get(i).streamIds);
    }
    sdp.append("\r\na=msid-semantic: WMS");
    for (String stream : streams) {
      sdp.append(' ').append(stream);
    }
    sdp.append("\r\n");
    for (int i = 0; i < transceivers.size(); i++) {
      RtpTransceiver transceiver = transceivers.get(i);
      boolean audio = transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
      int payload = audio ? 111 : 96;
      String trackId = transceiver.sender.track() != null ? transceiver.sender.track().id() : transceiver.senderId;
      sdp.append("m=").append(audio ? "audio" : "video").append(" 9 UDP/TLS/RTP/SAVPF ").append(payload)
          .append("\r\nc=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag)
          .append("\r\na=ice-pwd:").append(pwd)
          .append("\r\na=ice-options:trickle\r\na=fingerprint:sha-256 ").append(fingerprint)
          .append("\r\na=setup:actpass\r\na=mid:").append(i).append("\r\na=sendrecv\r\n");
      for (String stream : transceiver.streamIds.isEmpty() ? Collections.singletonList("-") : transceiver.streamIds) {
        sdp.append("a=msid:").append(stream).append(' ').append(trackId).append("\r\n");
      }
      sdp.append("a=rtcp-mux\r\na=rtpmap:").append(payload).append(audio ? " opus/48000/2" : " VP8/90000").append("\r\n");
    }
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    localDescription = sdp;
    observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
    sdpObserver.onSetSuccess();
    String localUfrag = first(sdp.description, "a=ice-ufrag:");
    if (localUfrag != null && !localUfrag.equals(gatheredUfrag)) {
      gatheredUfrag = localUfrag;
      observer.onIceGatheringChange(IceGatheringState.GATHERING);
      List<String> mids = all(sdp.description, "a=mid:");
      // Candidates name the loopback address and port 9, and no socket is bound, unlike the real
      // engine, which gathers them from the device's network interfaces.
      String address = InetAddress.getLoopbackAddress().getHostAddress();
      for (int i = 0; i < mids.size(); i++) {
        observer.onIceCandidate(new IceCandidate(mids.get(i), i,
            "candidate:1 1 udp 2122260223 " + address + " 9 typ host generation 0 ufrag " + localUfrag));
      }
      observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    String description = sdp.description;
    // Only the leading v=0 and the count of m= sections are checked here; the real engine parses
    // the whole description and rejects malformed lines.
    List<String> sections = description == null || !description.startsWith("v=0") ? null : sections(description);
    if (sections == null || sections.isEmpty()) {
      sdpObserver.onSetFailure("SessionDescription is not a valid SDP");
      return;
    }
    if (localDescription != null && sections.size() != sections(localDescription.description).size()) {
      sdpObserver.onSetFailure("The number of m-lines in the answer does not match the offer");
      return;
    }
    observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
    sdpObserver.onSetSuccess();
    for (int i = 0; i < sections.size() && i < transceivers.size(); i++) {
      String section = sections.get(i);
      RtpTransceiver transceiver = transceivers.get(i);
      boolean sends = !section.matches("(?s)m=\\S+ 0 .*") && !section.contains("a=recvonly") && !section.contains("a=inactive");
      if (sends && receiving.add(transceiver)) {
        MediaStreamTrack track = transceiver.getReceiver().track();
        List<MediaStream> streams = new ArrayList<>();
        for (String msid : all(section, "a=msid:")) {
          String id = msid.split(" ")[0];
          if (id.equals("-")) continue;
          MediaStream stream = remoteStreams.get(id);
          if (stream == null) remoteStreams.put(id, stream = new MediaStream(id));
          if (track instanceof VideoTrack) stream.videoTracks.add((VideoTrack) track);
          else stream.audioTracks.add((AudioTrack) track);
          streams.add(stream);
        }
        observer.onAddTrack(transceiver.getReceiver(), streams.toArray(new MediaStream[0]));
      }
    }
    String credentials = first(description, "a=ice-ufrag:") + "/" + gatheredUfrag;
    if (first(description, "a=ice-ufrag:") != null && gatheredUfrag != null && !credentials.equals(connectedCredentials)) {
      connectedCredentials = credentials;
      setIceConnectionState(IceConnectionState.CHECKING);
      setIceConnectionState(IceConnectionState.CONNECTED);
    }
  }

  private void setIceConnectionState(IceConnectionState state) {
    observer.onIceConnectionChange(state);
  }

  /**
   * The candidate is only stored and true is always returned, unlike the real engine, which
   * returns false when it cannot apply the candidate.
   */
  public boolean addIceCandidate(IceCandidate candidate) {
    remoteCandidates.add(candidate);
    return true;
  }

  public void getStats(RTCStatsCollectorCallback callback) {
    long now = System.currentTimeMillis() * 1000;
    Map<String, RTCStats> stats = new LinkedHashMap<>();
    // Only inbound-rtp entries appear; the real engine's report also holds outbound, transport,
    // candidate and codec stats.
    for (RtpTransceiver transceiver : new ArrayList<>(transceivers)) {
      String kind = transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio" : "video";
      if (receiving.contains(transceiver)) {
        Map<String, Object> members = new HashMap<>();
        members.put("kind", kind);
        members.put("trackIdentifier", transceiver.getReceiver().track().id());
        members.put("packetsReceived", 0);
        members.put("packetsLost", 0);
        members.put("bytesReceived", 0);
        stats.put("IT" + transceiver.senderId, new RTCStats(now, "inbound-rtp", "IT" + transceiver.senderId, members));
      }
    }
    callback.onStatsDelivered(new RTCStatsReport(now, stats));
  }

  /** Nothing is received after closing, so the stats report is empty from then on. */
  public void close() {
    // Unlike the real engine, no change to a CLOSED signaling or ICE state is reported to the
    // observer here.
    receiving.clear();
  }

  /** Closes the connection; there is no native object to free. */
  public void dispose() {
    close();
  }

  private static List<String> sections(String sdp) {
    String[] parts = sdp.split("\r?\nm=");
    List<String> sections = new ArrayList<>();
    for (int i = 1; i < parts.length; i++) {
      sections.add("m=" + parts[i]);
    }
    return sections;
  }

  private static String first(String sdp, String prefix) {
    List<String> values = all(sdp, prefix);
    return values.isEmpty() ? null : values.get(0);
  }

  private static List<String> all(String sdp, String prefix) {
    List<String> values = new ArrayList<>();
    for (String line : sdp.split("\r?\n")) {
      if (line.startsWith(prefix)) values.add(line.substring(prefix.length()).trim());
    }
    return values;
  }
}
