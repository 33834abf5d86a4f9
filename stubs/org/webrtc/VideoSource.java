// Stand-in for the WebRTC engine (org.webrtc): the served build's native core loads only on Android.
// Plain Java with only the members the app calls.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Takes a capturer's frames, passes them through the video processor if one is set, then to its tracks. */
public class VideoSource {
  final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
  private VideoProcessor processor;

  private void deliver(VideoFrame frame) {
    for (VideoTrack track : tracks) {
      track.deliver(frame);
    }
  }

  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override
    public void onCapturerStarted(boolean success) {
      if (processor != null) processor.onCapturerStarted(success);
    }

    @Override
    public void onCapturerStopped() {
      if (processor != null) processor.onCapturerStopped();
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
      if (processor != null) {
        processor.onFrameCaptured(frame, new VideoProcessor.FrameAdaptationParameters(false));
      } else {
        deliver(frame);
      }
    }
  };

  VideoSource() {}

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }

  public void setVideoProcessor(VideoProcessor newProcessor) {
    if (processor != null) processor.setSink(null);
    processor = newProcessor;
    if (processor != null) processor.setSink(this::deliver);
  }

  /** Stops handing frames to its tracks. */
  public void dispose() {
    setVideoProcessor(null);
    tracks.clear();
  }
}
