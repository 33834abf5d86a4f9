package com.dorsazo.library.device.enums

/**
 * Describes the ECG Leads that are supported on EDDevice.
 */
enum class EDECGLead {
    /**
     * No raw codes are attached and, unlike the other enums here, there is no lookup from bytes.
     */
    ECGLead1,
    ECGLead2,
    ECGLead3,
}
