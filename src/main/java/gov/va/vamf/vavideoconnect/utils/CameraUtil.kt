/*
 * Reports whether any back-facing camera has a flash unit. It checks the Camera2 characteristics
 * of each camera id and returns on the first match.
 */
package gov.va.vamf.vavideoconnect.utils

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

/**
 * Check if flash light is available
 */
object CameraUtil {
    private const val TAG = "CameraUtil"

    fun hasFlashlight(context: Context): Boolean {
        var flashlight: Boolean

        try {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

            // Front and external cameras are skipped, and a back camera without a flash keeps the
            // loop going.
            for (cameraId in cameraManager.cameraIdList) {
                val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    flashlight = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                    if (flashlight)
                        return true
                }
            }
        } catch (e: Exception) {
        }

        // Reached when no back camera has a flash, or when the service or characteristics lookup
        // throws, since any exception is swallowed.
        return false
    }
}
