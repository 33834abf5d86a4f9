package com.dorsazo.library.device.functionality

/**
 * Interface for devices that support audio filtration.
 */
interface FilterEnabledDevice
