/*
 * Defines the Room database that holds the saved_peripheral table. getDatabase builds one shared
 * instance on first use from the application context, and callers reach the table only through the
 * savedPeripheralDao it returns.
 */
package gov.va.vamf.vavideoconnect.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import gov.va.vamf.vavideoconnect.data.entities.SavedPeripheral

/**
 * Database to store the saved peripherals
 */
@Database(
    entities = [SavedPeripheral::class],
    version = 1,
    autoMigrations = []
)
abstract class SavedPeripheralDatabase : RoomDatabase() {
    abstract fun savedPeripheralDao(): SavedPeripheralDao

    companion object {

        // For Singleton instantiation
        @Volatile private var INSTANCE: SavedPeripheralDatabase? = null

        fun getDatabase(context: Context) =
            INSTANCE ?: synchronized(this) {
                // Checking INSTANCE again inside the lock means two threads that both saw null
                // cannot build two databases.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext, SavedPeripheralDatabase::class.java,
                    "saved-peripheral-db"
                )
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
