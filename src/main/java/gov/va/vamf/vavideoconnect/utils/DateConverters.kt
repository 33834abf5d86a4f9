package gov.va.vamf.vavideoconnect.utils

import java.util.Calendar

object DateConverters {
    @JvmStatic
    fun calendarToDatestamp(calendar: Calendar): Long {
        return calendar.timeInMillis
    }

    @JvmStatic
    fun datestampToCalendar(value: Long): Calendar {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = value
        return calendar
    }
}
