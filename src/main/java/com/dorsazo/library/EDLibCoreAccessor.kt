package com.dorsazo.library

import com.dorsazo.library.device.EDDevice

// Gives library code access to EDLibCore's device-connected callback.
object EDLibCoreAccessor
{
    // Internal, so it can only be called from within this module; it forwards straight to libCore.
    internal fun onDeviceConnected(libCore: EDLibCore, device: EDDevice)
    {
        libCore.onDeviceConnected(device)
    }
}
