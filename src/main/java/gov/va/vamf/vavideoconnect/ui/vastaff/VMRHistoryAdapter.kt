/*
 * Shows a list of VmrHistory entries, one row each, and reports a tapped row's entry through a
 * VMRHistorySelectCallback. setVMRHistorySelectCallback must run before any row is bound, since
 * onBindViewHolder copies that lateinit callback into each holder. Each holder handles clicks on
 * its own row and passes the entry it was last bound to.
 */
package gov.va.vamf.vavideoconnect.ui.vastaff

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.data.entities.VmrHistory

/**
 * Adapter that displays a list of VMRs for a VA Staff Member.
 */
class VMRHistoryAdapter(private val vmrHistories: List<VmrHistory>)
    : RecyclerView.Adapter<VMRHistoryAdapter.ViewHolder>() {

    private var selectedPos = RecyclerView.NO_POSITION
    private lateinit var context: Context
    private lateinit var vmrHistorySelectCallback: VMRHistorySelectCallback

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        this.context = parent.context
        val inflater = LayoutInflater.from(context)
        val contactView = inflater.inflate(R.layout.vmr_history_item, parent, false)
        val viewHolder = ViewHolder(contactView)
        // The holder listens on the whole row view, so a tap anywhere in the row reaches onClick.
        contactView.setOnClickListener(viewHolder)
        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val vmrHistory = vmrHistories[position]
        viewHolder.vmrHistoryItemView.text = vmrHistory.conference + "\n" + vmrHistory.name
        viewHolder.vmrHistory = vmrHistory
        viewHolder.vmrHistorySelectCallback = this.vmrHistorySelectCallback
        // A row shows as selected only when its position equals selectedPos; at NO_POSITION (-1)
        // no row matches.
        viewHolder.itemView.isSelected = selectedPos == position
    }

    override fun getItemCount(): Int {
        return vmrHistories.size
    }

    fun setVMRHistorySelectCallback(callback: VMRHistorySelectCallback) {
        this.vmrHistorySelectCallback = callback
    }

    /**
     * Holds the views of a single VMR history item.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        /**
         * Rebinding a recycled holder replaces this entry, so onClick reports the row currently
         * shown.
         */
        lateinit var vmrHistory: VmrHistory
        lateinit var vmrHistorySelectCallback: VMRHistorySelectCallback

        val vmrHistoryItemView: TextView = view.findViewById(R.id.vmrHistoryItem)

        override fun onClick(v: View) {
            vmrHistorySelectCallback.onSelect(vmrHistory)
        }

    }

}
