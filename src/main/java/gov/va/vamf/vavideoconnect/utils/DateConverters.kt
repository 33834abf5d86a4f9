/*
 * Room type converters that store a Calendar as epoch milliseconds and rebuild it.
 */
package gov.va.vamf.vavideoconnect.utils

import androidx.room.TypeConverter
import java.util.Calendar

object DateConverters {
    @TypeConverter
    @JvmStatic
    fun calendarToDatestamp(calendar: Calendar): Long {
        return calendar.timeInMillis
    }

    @TypeConverter
    @JvmStatic
    fun datestampToCalendar(value: Long): Calendar {
        // getInstance uses the default time zone and locale, so only the instant round-trips, not
        // the stored calendar's zone.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = value
        return calendar
    }
}
