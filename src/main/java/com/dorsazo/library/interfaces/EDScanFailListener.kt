package com.dorsazo.library.interfaces

import com.dorsazo.library.device.EDScanFailure

/**
 * Registered Observers with EDSDK.
 */
interface EDScanFailListener {

    /**
     * When the scanning fails we notify the UI through this method.
     *
     * @param errorCode
     * It returns the error code of the failure.
     */
    fun onScanFailed(errorCode: EDScanFailure?)
}
