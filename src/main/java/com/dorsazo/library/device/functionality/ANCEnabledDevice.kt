package com.dorsazo.library.device.functionality

/**
 * Interface for devices that implement noise cancellation.
 */
interface ANCEnabledDevice
