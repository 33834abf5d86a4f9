package com.dorsazo.library.device.functionality

/**
 * Interface for devices that support ECG.
 */
interface ECGEnabledDevice
