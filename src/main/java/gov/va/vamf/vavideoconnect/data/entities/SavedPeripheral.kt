package gov.va.vamf.vavideoconnect.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Entity data class that represents a remembered peripheral device.
 */
@Entity(tableName = "saved_peripheral")
data class SavedPeripheral (
    @PrimaryKey val deviceName: String,
    @ColumnInfo val deviceId: String
        )
