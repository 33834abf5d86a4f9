// Stand-in for the WebRTC engine (org.webrtc): the served build's native core loads only on Android.
// Plain Java with only the members the app calls.
package org.webrtc;

/**
 * The texture's pixels live on a GPU that this stand-in does not have, so the I420 buffer it
 * returns has the texture's size and is black.
 */
public class YuvConverter {
  public VideoFrame.I420Buffer convert(VideoFrame.TextureBuffer textureBuffer) {
    JavaI420Buffer buffer = JavaI420Buffer.allocate(textureBuffer.getWidth(), textureBuffer.getHeight());
    for (int i = 0; i < buffer.getDataU().capacity(); i++) {
      buffer.getDataU().put(i, (byte) 128);
      buffer.getDataV().put(i, (byte) 128);
    }
    return buffer;
  }

  /** Holds no GL resources here, so there is nothing to free. */
  public void release() {}
}
