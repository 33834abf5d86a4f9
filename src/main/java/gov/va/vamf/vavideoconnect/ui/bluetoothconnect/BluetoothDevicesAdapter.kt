package gov.va.vamf.vavideoconnect.ui.bluetoothconnect

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.findFragment
import androidx.recyclerview.widget.RecyclerView

import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.Peripheral
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.device.PeripheralStatus

import java.util.ArrayList

/**
 * Adapter used to display the Bluetooth Peripherals in the RecyclerView list
 */
class BluetoothDevicesAdapter(private val peripherals: ArrayList<Peripheral>) : RecyclerView.Adapter<BluetoothDevicesAdapter.ViewHolder>() {

    /**
     * reference to the recyclerview for click handling and background highlighting
     */
    var recyclerView : RecyclerView? = null
    /**
     * last selected position index, so it can be unhighlighted
     */
    private var selectedPosition = -1

    // Usually involves inflating a layout from XML and returning the holder
    // If inflating a layout from XML, connect click handlers to the adapter to handle item presses
    // ---------------------------------------------------------------------------------------------
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // Inflate the custom layout
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        // attachToRoot is false because the RecyclerView adds the row itself.
        val listItemView = inflater.inflate(R.layout.item_bluetooth, parent, false)

        // on click listener for list items displays dialog to preview item
        listItemView.setOnClickListener() { view ->
            recyclerView?.let {

                // get index of item clicked
                val position = it.getChildAdapterPosition(view)
                if (position == RecyclerView.NO_POSITION) return@let

                // The preview opens for the clicked peripheral, then the highlight moves to its
                // row.
                it.findFragment<BluetoothList>().openPreview(peripherals[position])
                updateHighlightedPosition(position)

            }

        }

        // Return a new holder instance
        return ViewHolder(listItemView)

    }

    // Called when a row needs to be bound for the RecyclerView ListView item
    // ---------------------------------------------------------------------------------------------
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        // Get the data model based on position
        val peripheral = peripherals[position]
        val context = viewHolder.itemView.context

        // Set item views based on your views and data model
        viewHolder.titleTextView.text = peripheral.displayName
        viewHolder.statusTextView.text = peripheral.status

        // update connected
        if (peripheral.status == PeripheralStatus.CONNECTED.text) {
            // Both branches set a color because holders are reused across rows. Status is matched
            // by its text.
            viewHolder.statusTextView.setTextColor(ContextCompat.getColor(context, R.color.bluetooth_connected))
        }
        // update disconnected
        else {
            viewHolder.statusTextView.setTextColor(ContextCompat.getColor(context, R.color.bluetooth_disconnected))
        }

        // update battery icon
        val batteryLevel = peripheral.batteryLevel
        if(batteryLevel != null) {

            // Bands: 0–10 empty, 11–30 quarter, 31–65 half, 66–85 three quarters, 86–100 full. For
            // example, 30 shows quarter and 31 shows half. Values outside 0–100 show the half
            // icon.
            viewHolder.batteryImageView.setImageResource(when {
                0 <= batteryLevel && batteryLevel < 11 -> R.drawable.ic_battery_empty_solid
                11 <= batteryLevel && batteryLevel < 31 -> R.drawable.ic_battery_quarter_solid
                31 <= batteryLevel && batteryLevel < 66 -> R.drawable.ic_battery_half_solid
                66 <= batteryLevel && batteryLevel < 86 -> R.drawable.ic_battery_three_quarters_solid
                86 <= batteryLevel && batteryLevel < 101 -> R.drawable.ic_battery_full_solid
                else -> R.drawable.ic_battery_half_solid
            })

        }
        else {

            // Clears the icon so a recycled holder does not keep the previous peripheral's battery
            // level.
            viewHolder.batteryImageView.setImageDrawable(null)

        }

        // set the list item background for the selected item
        val normalColor = ContextCompat.getColor(context, R.color.bluetooth_list_bg)

        // get the color for the selected or normal item
        val bgColor = when {
            // Every bound row gets a background, so recycled rows lose a stale highlight.
            selectedPosition == position -> ContextCompat.getColor(context, R.color.bluetooth_list_selected_bg)
            else -> normalColor
        }

        // set background
        viewHolder.itemView.setBackgroundColor(bgColor)

    }

    // Returns the total count of items in the list
    // ---------------------------------------------------------------------------------------------
    override fun getItemCount(): Int {
        return peripherals.size
    }

    /**
     * Holder class to contain item view references
     *
     * @param listItemView view for item
     */
    // ---------------------------------------------------------------------------------------------
    inner class ViewHolder(listItemView: View) : RecyclerView.ViewHolder(listItemView) {
        /**
         * Views are looked up once per holder, not on every bind.
         */
        val titleTextView : TextView = itemView.findViewById<View>(R.id.bluetooth_title) as TextView
        val statusTextView : TextView = itemView.findViewById<View>(R.id.bluetooth_status) as TextView
        val batteryImageView : ImageView = itemView.findViewById(R.id.battery)
    }

    /**
     * Removes item from adapter
     *
     * @param position index position of item
     */
    // ---------------------------------------------------------------------------------------------
    fun removeAt(position: Int) {
        peripherals.removeAt(position)
        notifyItemRemoved(position)
        // Keeps the highlight on the same peripheral after a removal: a selection below the
        // removed row moves up one index, and removing the selected row clears the selection.
        if (selectedPosition > position) updateHighlightedPosition(selectedPosition - 1)
        else if (selectedPosition == position) updateHighlightedPosition(-1)
    }

    /**
     * Updates the item in the adapter to simulate selection when the preview dialog is opened
     *
     * @param position index position of item
     */
    // ---------------------------------------------------------------------------------------------
    fun updateHighlightedPosition(position: Int) {
        // Redraws the previously selected row so its background returns to normal;
        // selectedPosition is -1 when no row is selected.
        notifyItemChanged(selectedPosition) // refresh previous
        selectedPosition = position
        notifyItemChanged(selectedPosition) // refresh selected
    }

    /**
     * Called when the adapter is attached to a RecyclerView
     */
    // ---------------------------------------------------------------------------------------------
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Kept so the click listener can map a clicked view to its adapter position. Clicks do
        // nothing until the adapter is attached.
        this.recyclerView = recyclerView
    }

}
