/*
 * Shows a one-button dialog with the Bluetooth reset title, text and close label, built from
 * string resources of the given activity.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect

import androidx.appcompat.app.AppCompatActivity
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.ui.videoconference.GenericDialog

object ResetBluetoothDialog {

    fun openDialog(activity: AppCompatActivity) {
        val dialog = GenericDialog().apply {
            title = activity.getString(R.string.bluetooth_reset)
            content = activity.getString(R.string.bluetooth_reset_text)
            positiveButton = activity.getString(R.string.bluetooth_reset_close)
        }
        // Shown through the activity's fragment manager under a fixed tag.
        dialog.show(activity.supportFragmentManager, "ResetBluetoothDialog")
    }
}
