package gov.va.vamf.vavideoconnect.data.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import gov.va.vamf.vavideoconnect.data.entities.SavedPeripheral

/**
 * Data access object that provides methods for accessing the database.
 */
@Dao
interface SavedPeripheralDao {

    /**
     * Room runs this query off the main thread and emits a new list whenever saved_peripheral
     * changes.
     */
    @get:Query("SELECT * FROM saved_peripheral")
    val savedPeripherals: LiveData<List<SavedPeripheral>>

    // The Insert method returns the id of your item added.
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertPeripheral(savedPeripheralEntity: SavedPeripheral): Long

    /**
     * deviceName is the primary key, so this removes at most one row, and an unknown name changes
     * nothing.
     */
    @Query("DELETE FROM saved_peripheral WHERE deviceName = :savedPeripheralDeviceName")
    fun deletePeripheral(savedPeripheralDeviceName: String)
}
