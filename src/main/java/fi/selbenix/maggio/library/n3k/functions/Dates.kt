package fi.selbenix.maggio.library.n3k.functions

import java.util.Calendar
import java.util.Date

private fun calendar(date: Date): Calendar = Calendar.getInstance().apply { time = date }

/**
 * Same calendar day in the default time zone.
 */
fun areSameDay(first: Date, second: Date): Boolean {
    val a = calendar(first)
    val b = calendar(second)
    return a[Calendar.YEAR] == b[Calendar.YEAR] && a[Calendar.DAY_OF_YEAR] == b[Calendar.DAY_OF_YEAR]
}

fun isToday(date: Date): Boolean = areSameDay(date, Date())

/**
 * Whether the date falls in the current year.
 */
fun isSameYear(date: Date): Boolean = calendar(date)[Calendar.YEAR] == calendar(Date())[Calendar.YEAR]
