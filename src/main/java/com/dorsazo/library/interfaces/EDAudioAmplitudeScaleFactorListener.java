package com.dorsazo.library.interfaces;

/**
 * The rejected scale factor is not passed to this callback.
 */
public interface EDAudioAmplitudeScaleFactorListener {
  /**
   * Callback interface for determining if an invalid audio amplitude scaling factor has been set.
   */
  void onInvalidScaleFactor();
}
