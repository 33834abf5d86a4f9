/*
 * Defines the Room database for the vmr_history table, with the DateConverters type converters
 * applied to the whole database. getDatabase builds one shared instance on first call under a lock
 * on the companion object, and callers reach the rows through vmrHistoryDao.
 */
package gov.va.vamf.vavideoconnect.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import gov.va.vamf.vavideoconnect.data.entities.VmrHistory
import gov.va.vamf.vavideoconnect.utils.DateConverters

/**
 * Database to store the VMR history
 */
@Database(
    entities = [VmrHistory::class],
    version = 1,
    autoMigrations = []
)
@TypeConverters(DateConverters::class)
abstract class VmrHistoryDatabase : RoomDatabase() {
    abstract fun vmrHistoryDao(): VmrHistoryDao

    companion object {

        // For Singleton instantiation
        @Volatile private var INSTANCE: VmrHistoryDatabase? = null

        fun getDatabase(context: Context): VmrHistoryDatabase {
            return INSTANCE ?: synchronized(this) {
                // A thread that waited on the lock sees the instance stored by the first thread,
                // so it does not build a second database.
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    VmrHistoryDatabase::class.java,
                    "vmr-history-db"
                ).build()
                INSTANCE = instance
                 instance
            }
        }
    }
}
