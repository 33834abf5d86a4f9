// Stand-in for the WebRTC engine (org.webrtc): the served build's native core loads only on Android.
// Plain Java with only the members the app calls.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** A SurfaceView that takes frames as a sink. There is no GL renderer here, so frames are not drawn. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public SurfaceViewRenderer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void init(EglBase.Context sharedContext, Object rendererEvents) {}

  public void setEnableHardwareScaler(boolean enabled) {}

  public void setMirror(boolean mirror) {}

  public void release() {}

  @Override
  public void onFrame(VideoFrame frame) {}
}
