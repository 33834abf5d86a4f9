// The app's own camera classes in the org.webrtc package (not a stand-in): a Camera1 capturer that
// turns NV21 preview frames into I420 frames, lets a vision processor (background blur) change
// each frame before it reaches the video source, and drives the torch.
package org.webrtc;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Opens the camera whose name is its integer index and sets an NV21 preview at the supported size
 * nearest in area to the request. Each preview callback becomes an I420 VideoFrame that goes
 * through the optional processor to the observer. stopCapture clears the callback before it
 * releases the camera, so no frame arrives once the camera is gone.
 */
@SuppressWarnings("deprecation")
public class VVCCamera1Capturer implements CameraVideoCapturer {
  /** Changes a captured frame before it is handed on; returns the frame to hand on. */
  public interface VisionImageProcessor {
    /**
     * Called on the preview callback's thread for each frame. The frame it returns is what the
     * observer receives, and the caller releases that returned frame afterwards.
     */
    VideoFrame process(VideoFrame frame);
  }

  private final CameraEventsHandler eventsHandler;
  private String cameraName;
  private CapturerObserver capturerObserver;
  private Camera camera;
  private int orientation;
  private boolean firstFrame;
  private int width;
  private int height;
  private int framerate;
  /**
   * Volatile because it may be set from another thread while frames arrive; onPreviewFrame reads
   * it once per frame.
   */
  private volatile VisionImageProcessor visionImageProcessor;

  public VVCCamera1Capturer(String cameraName, CameraEventsHandler eventsHandler, boolean captureToTexture) {
    this.cameraName = cameraName;
    this.eventsHandler = eventsHandler;
  }

  public void setVisionImageProcessor(VisionImageProcessor processor) {
    visionImageProcessor = processor;
  }

  @Override
  public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
    this.capturerObserver = capturerObserver;
  }

  @Override
  public void startCapture(int width, int height, int framerate) {
    this.width = width;
    this.height = height;
    this.framerate = framerate;
    eventsHandler.onCameraOpening(cameraName);
    try {
      // The name is a camera index, as the enumerator hands out. A non-numeric name throws
      // NumberFormatException, which is a RuntimeException, so it takes the error path below.
      int index = Integer.parseInt(cameraName);
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(index, info);
      // Kept so that every frame carries this rotation; frames are tagged with it here, not
      // rotated.
      orientation = info.orientation;
      camera = Camera.open(index);
      Camera.Parameters parameters = camera.getParameters();
      Camera.Size size = closest(parameters.getSupportedPreviewSizes(), width, height);
      // A null size, from a missing or empty list, leaves the camera's default preview size in
      // place.
      if (size != null) parameters.setPreviewSize(size.width, size.height);
      parameters.setPreviewFormat(ImageFormat.NV21);
      camera.setParameters(parameters);
      // Reset on each start, so onFirstFrameAvailable fires once per start.
      firstFrame = true;
      camera.setPreviewCallback(this::onPreviewFrame);
      camera.startPreview();
      capturerObserver.onCapturerStarted(true);
    } catch (RuntimeException e) {
      // setParameters or startPreview may throw after the camera is already open, so an opened
      // camera is released here.
      if (camera != null) camera.release();
      camera = null;
      eventsHandler.onCameraError(String.valueOf(e.getMessage()));
      capturerObserver.onCapturerStarted(false);
    }
  }

  /**
   * Picks the size whose pixel area is nearest the requested area; aspect ratio plays no part, and
   * ties keep the earlier size. Example: for 1280x720 (921600), 960x720 differs by 230400 and so
   * beats 1280x960, which differs by 307200.
   */
  private static Camera.Size closest(List<Camera.Size> sizes, int width, int height) {
    Camera.Size best = null;
    for (Camera.Size size : sizes == null ? java.util.Collections.<Camera.Size>emptyList() : sizes) {
      if (best == null || Math.abs(size.width * size.height - width * height) < Math.abs(best.width * best.height - width * height)) {
        best = size;
      }
    }
    return best;
  }

  /** NV21 is a full Y plane followed by interleaved V and U samples at half resolution. */
  private void onPreviewFrame(byte[] data, Camera source) {
    if (data == null || capturerObserver == null) return;
    if (firstFrame) {
      firstFrame = false;
      eventsHandler.onFirstFrameAvailable();
    }
    // The size is read back from the camera rather than taken from the request, because closest
    // may have chosen a different size.
    Camera.Size size = source.getParameters().getPreviewSize();
    JavaI420Buffer buffer = JavaI420Buffer.allocate(size.width, size.height);
    ByteBuffer y = buffer.getDataY();
    y.put(data, 0, Math.min(y.capacity(), data.length));
    ByteBuffer u = buffer.getDataU();
    ByteBuffer v = buffer.getDataV();
    // Chroma starts after the Y plane. For 640x480 the offset is 307200 and each chroma plane
    // holds 320x240 = 76800 samples, so the loop reads up to index 460799, the last byte of a
    // 460800-byte NV21 frame.
    int offset = size.width * size.height;
    // The second condition stops at a short buffer, and the remaining chroma keeps its allocated
    // contents.
    for (int i = 0; i < u.capacity() && offset + 2 * i + 1 < data.length; i++) {
      v.put(i, data[offset + 2 * i]);
      u.put(i, data[offset + 2 * i + 1]);
    }
    VideoFrame frame = new VideoFrame(buffer, orientation, System.nanoTime());
    // Read once into a local, so a processor cleared between the null check and the call is never
    // invoked as null.
    VisionImageProcessor processor = visionImageProcessor;
    if (processor != null) frame = processor.process(frame);
    capturerObserver.onFrameCaptured(frame);
    // Drops this method's reference to the frame once the observer has returned.
    frame.release();
  }

  @Override
  public void stopCapture() {
    if (camera != null) {
      // The callback is cleared before stopping, so no frame is delivered for a released camera.
      // With no camera open, stopCapture does nothing.
      camera.setPreviewCallback(null);
      camera.stopPreview();
      camera.release();
      camera = null;
      eventsHandler.onCameraClosed();
      capturerObserver.onCapturerStopped();
    }
  }

  @Override
  public void changeCaptureFormat(int width, int height, int framerate) {
    // Only a running capture is restarted; otherwise the call has no effect.
    if (camera != null) {
      stopCapture();
      startCapture(width, height, framerate);
    }
  }

  @Override
  public void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
    boolean running = camera != null;
    stopCapture();
    this.cameraName = cameraName;
    // Restarts with the last requested format only if a camera was open; the switch handler is
    // told either way.
    if (running) startCapture(width, height, framerate);
    if (switchEventsHandler != null) {
      switchEventsHandler.onCameraSwitchDone(new VVCCameraEnumerator(null, false).isFrontFacing(cameraName));
    }
  }

  /** Returns false when no camera is open or it has no torch. */
  public boolean turnOnFlashlight(boolean on) {
    if (camera == null) return false;
    Camera.Parameters parameters = camera.getParameters();
    String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
    List<String> modes = parameters.getSupportedFlashModes();
    // Switching off also requires FLASH_MODE_OFF among the supported modes, so a camera that lists
    // no flash modes returns false for both on and off.
    if (modes == null || !modes.contains(mode)) return false;
    parameters.setFlashMode(mode);
    camera.setParameters(parameters);
    return true;
  }

  @Override
  public void dispose() {
    stopCapture();
  }

  @Override
  public boolean isScreencast() {
    return false;
  }
}
