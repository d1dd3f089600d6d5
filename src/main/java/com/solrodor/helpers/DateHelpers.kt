package com.solrodor.helpers

import java.util.Calendar
import java.util.Date

/**
 * Calendar days in the device's time zone.
 */
object DateHelpers {

    @JvmStatic
    fun isToday(date: Date): Boolean = startOfDay(date, 0) == startOfDay(Date(), 0)

    /**
     * Midnight at the start of date's day, moved by dayOffset days (-1 is the day before).
     */
    @JvmStatic
    fun startOfDay(date: Date, dayOffset: Int): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset)
        return calendar.time
    }

    /**
     * The last millisecond of date's day.
     */
    @JvmStatic
    fun endOfDay(date: Date): Date = Date(startOfDay(date, 1).time - 1)
}
