/*
 * Exposes stored VMR history, ordered by last-joined date, as LiveData of success statuses.
 * Inserts and a clear-all delete go straight to the DAO on the caller's thread.
 */
package gov.va.vamf.vavideoconnect.data.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import gov.va.vamf.vavideoconnect.data.db.VmrHistoryDao
import gov.va.vamf.vavideoconnect.data.entities.VmrHistory
import gov.va.vamf.vavideoconnect.utils.DataSourceStatus
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers

class VmrHistoryRepository @Inject constructor(private val dataSource: VmrHistoryDao) {
    fun getVmrHistory(): LiveData<DataSourceStatus<List<VmrHistory>>> {
        return liveData(Dispatchers.IO) {
            val data = dataSource.vmrHistoryByLastJoinedDate.map { DataSourceStatus.success(it) }
            emitSource(data)
        }
    }

    fun insertVmrHistory(vmrHistory: VmrHistory): Long {
        return dataSource.insertVmrHistory(vmrHistory)
    }

    /**
     * Takes no argument and calls the DAO's all-rows delete, so it cannot remove a single entry.
     */
    fun deleteVmrHistory() {
        dataSource.deleteAllRows()
    }
}
