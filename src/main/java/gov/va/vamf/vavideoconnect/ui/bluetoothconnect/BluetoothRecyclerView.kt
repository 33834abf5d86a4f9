package gov.va.vamf.vavideoconnect.ui.bluetoothconnect

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The device list of BluetoothList: a vertical list, which BluetoothList fills with its adapter.
 */
class BluetoothRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {
    init {
        layoutManager = LinearLayoutManager(context)
    }
}
