// Stand-in for the WebRTC engine (org.webrtc): the served build's native core loads only on Android.
// Plain Java with only the members the app calls.
package org.webrtc;

import android.graphics.Matrix;
import android.os.Handler;

public class TextureBufferImpl implements VideoFrame.TextureBuffer {
  private final int width;
  private final int height;
  private final Type type;
  private final int id;
  private final Matrix transformMatrix;
  private final YuvConverter yuvConverter;
  private final Runnable releaseCallback;
  private int refCount = 1;

  public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix,
      Handler toI420Handler, YuvConverter yuvConverter, Runnable releaseCallback) {
    this.width = width;
    this.height = height;
    this.type = type;
    this.id = id;
    this.transformMatrix = transformMatrix;
    this.yuvConverter = yuvConverter;
    this.releaseCallback = releaseCallback;
  }

  @Override public Type getType() { return type; }
  @Override public int getTextureId() { return id; }
  @Override public Matrix getTransformMatrix() { return transformMatrix; }
  @Override public int getWidth() { return width; }
  @Override public int getHeight() { return height; }

  @Override
  public VideoFrame.I420Buffer toI420() {
    // Converts on the calling thread; the real class runs the conversion on the toI420Handler
    // thread, which this stub ignores.
    return yuvConverter.convert(this);
  }

  @Override
  public synchronized void retain() {
    refCount++;
  }

  @Override
  public synchronized void release() {
    if (--refCount == 0 && releaseCallback != null) {
      releaseCallback.run();
    }
  }
}
