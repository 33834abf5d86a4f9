package gov.va.vamf.vavideoconnect.data.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import gov.va.vamf.vavideoconnect.data.entities.VmrHistory

/**
 * Data access object that provides methods for accessing the database.
 */
@Dao
interface VmrHistoryDao {

    // The Insert method returns the id of your item added.
    // Simply change "Insert" to "Upsert" if your vmr row needs to be updated.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertVmrHistory(vmrHistoryEntity: VmrHistory): Long

    //Returns a list of VmrHistory objects ordered by LastJoinedDate
    @get:Query("SELECT * FROM vmr_history ORDER BY lastJoinedDate DESC LIMIT 30")
    val vmrHistoryByLastJoinedDate: LiveData<List<VmrHistory>>

    //Delete a vmr's history given a conference
    @Query("DELETE FROM vmr_history WHERE conference = :conference")
    fun deleteRow(conference: String)

    //Delete all rows
    @Query("DELETE FROM vmr_history")
    fun deleteAllRows()

    //Limit the history by 30 and delete any older vmrs.
    @Query("DELETE FROM vmr_history WHERE conference NOT IN (SELECT conference from vmr_history ORDER BY lastJoinedDate DESC LIMIT 30)")
    fun deleteOldRows()
}
