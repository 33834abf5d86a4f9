package com.dorsazo.library.interfaces;

import com.dorsazo.library.EDBLEDevice;

/**
 * Called once for each EDBLEDevice the scan creates.
 */
@Deprecated
public interface EDPeripheralScanListener {
    /**
     * Callback interface for retrieving the EDBLEDevice instances created by the scan.
     *
     * @param peripheral the EDBLEDevice created by the scan.
     */
    void foundDevice(EDBLEDevice peripheral);
}
