package com.solrodor.helpers

import java.text.DateFormat
import java.text.NumberFormat

/**
 * Formats for dates, times and step counts in the device's locale.
 */
object Formatters {

    fun dateFormatter(): DateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)

    fun timeFormatter(): DateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)

    /**
     * Whole numbers with grouping, e.g. 12,345.
     */
    fun stepsFormatter(): NumberFormat = NumberFormat.getIntegerInstance()
}
