/*
 * Turns adapter state broadcasts into BluetoothManager calls, and passes the lifecycle owner
 * injected with it to startScanning each time the adapter reports on.
 */
package gov.va.vamf.vavideoconnect.ui.bluetoothconnect

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.lifecycle.LifecycleOwner
import javax.inject.Inject

/**
 * Follows BluetoothAdapter.ACTION_STATE_CHANGED: scanning restarts when Bluetooth comes on and
 * stops when it goes off.
 */
class BluetoothStateReceiver @Inject constructor(
    private val lifecycleOwner: LifecycleOwner,
    private val bluetoothManager: BluetoothManager
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
        // A missing extra reads as ERROR. Both ERROR and STATE_TURNING_ON match no branch, so
        // nothing happens for them.
        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
            BluetoothAdapter.STATE_ON -> bluetoothManager.startScanning(lifecycleOwner)
            BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF -> bluetoothManager.stopScanning()
        }
    }
}
