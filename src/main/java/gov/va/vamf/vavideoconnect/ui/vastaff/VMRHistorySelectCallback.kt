package gov.va.vamf.vavideoconnect.ui.vastaff

import gov.va.vamf.vavideoconnect.data.entities.VmrHistory

/**
 * VMR history select callback interface.
 */
interface VMRHistorySelectCallback {
    /**
     * Receives the entry bound to the tapped row.
     */
    fun onSelect(vmrHistory: VmrHistory)
}
