package gov.va.vamf.vavideoconnect.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Calendar

/**
 * Entity data class that represents a single row in the database.
 */
@Entity(tableName = "vmr_history")
data class VmrHistory (
    @PrimaryKey val conference: String,
    @ColumnInfo val pin: String,
    @ColumnInfo val name: String,
    @ColumnInfo(name = "last_joined") val lastJoinedDate: Calendar = Calendar.getInstance()
)
