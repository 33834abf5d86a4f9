// Stand-in for the WebRTC engine (org.webrtc): the served build's native core loads only on Android.
// Plain Java with only the members the app calls.
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
  void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver);

  void startCapture(int width, int height, int framerate);

  void stopCapture() throws InterruptedException;

  void changeCaptureFormat(int width, int height, int framerate);

  void dispose();

  boolean isScreencast();
}
