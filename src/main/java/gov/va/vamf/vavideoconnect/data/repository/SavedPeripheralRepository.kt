/*
 * Wraps the saved-peripheral DAO so callers observe the stored list as LiveData and can insert or
 * delete by device name. Reads start lazily on the IO dispatcher, while writes run synchronously
 * on the caller's thread.
 */
package gov.va.vamf.vavideoconnect.data.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import gov.va.vamf.vavideoconnect.data.db.SavedPeripheralDao
import gov.va.vamf.vavideoconnect.data.entities.SavedPeripheral
import gov.va.vamf.vavideoconnect.utils.DataSourceStatus
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers

class SavedPeripheralRepository @Inject constructor(private val dataSource: SavedPeripheralDao) {
    fun getSavedPeripherals(): LiveData<DataSourceStatus<List<SavedPeripheral>>> {
        return liveData(Dispatchers.IO) {
            // Each list the DAO emits is wrapped as a success, and no loading or error status is
            // produced here.
            val data = dataSource.savedPeripherals.map { DataSourceStatus.success(it) }
            emitSource(data)
        }
    }

    fun insertSavedPeripheral(savedPeripheral: SavedPeripheral): Long {
        return dataSource.insertPeripheral(savedPeripheral)
    }

    fun deleteSavedPeripheral(savedPeripheralDeviceName: String) {
        dataSource.deletePeripheral(savedPeripheralDeviceName)
    }
}
