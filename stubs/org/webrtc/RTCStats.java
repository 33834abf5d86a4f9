// Stand-in for the WebRTC engine (org.webrtc): the served build's native core loads only on Android.
// Plain Java with only the members the app calls.
package org.webrtc;

import java.util.Map;
import org.json.JSONObject;

public class RTCStats {
  private final long timestampUs;
  private final String type;
  private final String id;
  private final Map<String, Object> members;

  public RTCStats(long timestampUs, String type, String id, Map<String, Object> members) {
    this.timestampUs = timestampUs;
    this.type = type;
    this.id = id;
    this.members = members;
  }

  public double getTimestampUs() {
    return timestampUs;
  }

  public String getType() {
    return type;
  }

  public String getId() {
    return id;
  }

  public Map<String, Object> getMembers() {
    return members;
  }

  /** The members with timestampUs, type and id, as a JSON object. */
  @Override
  public String toString() {
    JSONObject json = new JSONObject(members);
    try {
      json.put("timestampUs", timestampUs).put("type", type).put("id", id);
    } catch (org.json.JSONException e) {
      throw new IllegalStateException(e);
    }
    return json.toString();
  }
}
