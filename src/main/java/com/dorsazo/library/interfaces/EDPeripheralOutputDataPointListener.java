package com.dorsazo.library.interfaces;

import com.dorsazo.library.device.enums.EDECGLead;

import java.util.HashMap;

/**
 * Most streams come in a byte[] form and a short[] form, but the short methods are named either
 * Short or DataPoint. The HashMap callback maps each data point name to its short values.
 */
@Deprecated
public interface EDPeripheralOutputDataPointListener {

    /**
     * Callback interface providing information about a device's output data points. Called once data points have been received from the
     * machine.
     * @param payload contains a HashMap that correlates the name of the data point with its associated value.
     */
    void deviceOutputtedData(HashMap<String, short[]> payload);

    /**
     * Callback interface to return unfiltered ECG bytes from the device.
     *
     * @param payload The unfiltered ECG data.
     */
    void deviceOutputtedUnfilteredECGByte(byte[] payload);

    /**
     * Callback interface to return unfiltered ECG data from the device.
     *
     * @param payload The unfiltered ECG data.
     */
    void deviceOutputtedUnfilteredECGShort(short[] payload);

    /**
     * Callback interface to return filtered ECG bytes from the device.
     *
     * @param payload The filtered ECG data.
     */
    void deviceOutputtedFilteredECGByte(byte[] payload);

    /**
     * Callback interface to return filtered ECG data from the device.
     *
     * @param payload The filtered ECG data.
     */
    void deviceOutputtedFilteredECGDataPoint(short[] payload);

    /**
     * Callback interface for notifying if a recording command was received from the device.
     */
    void onRecordingCommandReceived();

  /**
   * Callback interface to return filtered audio bytes from the device.
   *
   * @param payload The filtered audio data.
   */
  void deviceOutputtedFilteredAudioByte(byte[] payload);

  /**
   * Callback interface to return filtered audio data from the device.
   *
   * @param payload The filtered audio data.
   */
  void deviceOutputtedFilteredAudioDataPoint(short[] payload);

  /**
   * Unfiltered audio, raw bytes.
   */
  void deviceOutputtedUnfilteredAudioByte(byte[] payload);

  /**
   * Unfiltered audio as short samples.
   */
  void deviceOutputtedUnfilteredAudioShort(short[] payload);

  /**
   * The per-lead variants name the lead through EDECGLead. In the short[] variants the parameter
   * is still called bytes.
   */
  void deviceOutputtedFilteredECGLeadByte(byte[] bytes, EDECGLead lead);

  void deviceOutputtedFilteredECGLeadDataPoint(short[] bytes, EDECGLead lead);

  void deviceOutputtedUnfilteredECGLeadShort(short[] bytes, EDECGLead lead);

  void deviceOutputtedUnfilteredECGLeadByte(byte[] bytes, EDECGLead lead);
}
