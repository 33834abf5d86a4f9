package com.dorsazo.library.interfaces;

import com.dorsazo.library.ota.EDOTAManager;

/**
 * otaProgress fires once per transferred packet, so implementations must return quickly. Errors
 * arrive only as a message string.
 */
@Deprecated
public interface EDOTAUpdateListener {
  /**
   * <p>Callback interface for tracking OTA updates.</p>
   *
   * @param state State
   */
  void otaManagerChangedState(EDOTAManager.EDOTAManagerState state);

  /**
   * <p>This method indicates the progress of transfers. This is called once for every packet that is transfered, so it is called
   * frequently.</p>
   *
   * @param percentage Percentage
   */
  void otaProgress(int percentage);

  /**
   * Called when an OTA update error occurs.
   *
   * @param msg the error message.
   */
  void otaError(String msg);
}
