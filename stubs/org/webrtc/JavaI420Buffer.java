// Stand-in for the WebRTC engine (org.webrtc): the served build's native core loads only on Android.
// Plain Java with only the members the app calls.
package org.webrtc;

import java.nio.ByteBuffer;

/** An I420 buffer in Java heap memory: a full-size Y plane and half-size U and V planes. */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
  private final int width;
  private final int height;
  private final ByteBuffer y;
  private final ByteBuffer u;
  private final ByteBuffer v;

  private JavaI420Buffer(int width, int height) {
    this.width = width;
    this.height = height;
    y = ByteBuffer.allocateDirect(width * height);
    u = ByteBuffer.allocateDirect(((width + 1) / 2) * ((height + 1) / 2));
    v = ByteBuffer.allocateDirect(((width + 1) / 2) * ((height + 1) / 2));
  }

  public static JavaI420Buffer allocate(int width, int height) {
    return new JavaI420Buffer(width, height);
  }

  @Override public int getWidth() { return width; }
  @Override public int getHeight() { return height; }
  @Override public ByteBuffer getDataY() { return y; }
  @Override public ByteBuffer getDataU() { return u; }
  @Override public ByteBuffer getDataV() { return v; }
  @Override public int getStrideY() { return width; }
  @Override public int getStrideU() { return (width + 1) / 2; }
  @Override public int getStrideV() { return (width + 1) / 2; }

  @Override
  public VideoFrame.I420Buffer toI420() {
    return this;
  }

  /** Heap memory: the garbage collector frees it, so counting references is not needed. */
  @Override public void retain() {}

  @Override public void release() {}
}
