// The app's own camera classes in the org.webrtc package (not a stand-in): a Camera1 enumerator
// whose device names are the camera indices ("0", "1", ...).
package org.webrtc;

import android.content.Context;
import android.hardware.Camera;

@SuppressWarnings("deprecation")
public class VVCCameraEnumerator implements CameraEnumerator {
  private final boolean captureToTexture;

  public VVCCameraEnumerator(Context context, boolean captureToTexture) {
    this.captureToTexture = captureToTexture;
  }

  @Override
  public String[] getDeviceNames() {
    String[] names = new String[Camera.getNumberOfCameras()];
    for (int i = 0; i < names.length; i++) {
      names[i] = String.valueOf(i);
    }
    return names;
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(Integer.parseInt(deviceName), info);
    return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
  }

  @Override
  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new VVCCamera1Capturer(deviceName, eventsHandler, captureToTexture);
  }
}
