/*
 * Builds inclusive Date ranges, in the default time zone, that run from the first second of a
 * month or year to 23:59:59 of its last day. It also adds Long extensions that convert days or
 * seconds to milliseconds.
 */
package fi.selbenix.maggio.library.util

import android.text.format.DateUtils
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

fun dateRangeForMonth(year: Int, month: Int): Pair<Date, Date> {
    // The month argument is 1-based and shifted to Calendar's 0-based month, so 2 means February.
    val calendar = GregorianCalendar(year, month - 1, 1, 0, 0, 0)
    // getActualMaximum gives the real last day of the month, for example 29 for February in a leap
    // year.
    val nextCalendar: Calendar = GregorianCalendar(calendar.get(GregorianCalendar.YEAR), calendar.get(GregorianCalendar.MONTH), calendar.getActualMaximum(
        GregorianCalendar.DAY_OF_MONTH), 23, 59, 59)

    val firstDay: Date = calendar.time
    val lastDay: Date = nextCalendar.time
    return Pair(firstDay, lastDay)
}

fun dateRangeForYear(year: Int): Pair<Date, Date> {
    val calendar: Calendar = GregorianCalendar(year, Calendar.JANUARY, 1, 0, 0, 0)
    val nextCalendar: Calendar = GregorianCalendar(year, Calendar.DECEMBER, 31, 23, 59, 59)

    val firstDay: Date = calendar.time
    val lastDay: Date = nextCalendar.time
    return Pair(firstDay, lastDay)
}

/**
 * Days to milliseconds
 *
 * @return [Long]
 */
fun Long.days(): Long {
    // 2L.days() gives 2 × 86,400,000 = 172,800,000 ms.
    return this * DateUtils.DAY_IN_MILLIS
}

/**
 * Seconds to milliseconds
 * @return [Long]
 */
fun Long.seconds(): Long {
    // 5L.seconds() gives 5000.
    return this * 1000
}
