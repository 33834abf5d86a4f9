// Stand-in for the WebRTC engine (org.webrtc): the served build's native core loads only on Android.
// Plain Java with only the members the app calls.
package org.webrtc;

import android.os.Handler;
import android.os.HandlerThread;

/** Owns the capture thread that frames are handled on. */
public class SurfaceTextureHelper {
  private final HandlerThread thread;
  private final Handler handler;

  private SurfaceTextureHelper(String threadName) {
    thread = new HandlerThread(threadName);
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper(threadName);
  }

  public Handler getHandler() {
    return handler;
  }

  public void dispose() {
    thread.quitSafely();
  }
}
