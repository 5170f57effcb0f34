/*
 * Turns dates into display strings, choosing one of three locale patterns by how close the date is
 * to now. The constructor reads the patterns from string resources, picking the 12- or 24-hour
 * pattern for today. getFormattedDate sends each date through dateFormat to the matching
 * formatter.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class DateFormatter(is24HourFormat: Boolean, private val localeContext: LocaleContext) {

    private val todayDateFormat: DateFormat

    private val thisYearDateFormat: DateFormat

    private val dateOnlyFormat: DateFormat

    init {
        val todayFormat = if (is24HourFormat) {
            localeContext.getString(R.string.ui_date_format_today_24h)
        } else {
            localeContext.getString(R.string.ui_date_format_today_12h)
        }

        val thisYearFormat = localeContext.getString(R.string.ui_date_format_this_year)
        val dateOnlyFormat = localeContext.getString(R.string.ui_date_format_date_only)

        // All three formatters use the locale context's locale for month and day names.
        todayDateFormat = SimpleDateFormat(todayFormat, localeContext.locale)
        thisYearDateFormat = SimpleDateFormat(thisYearFormat, localeContext.locale)
        this.dateOnlyFormat = SimpleDateFormat(dateOnlyFormat, localeContext.locale)
    }

    /**
     * Midnight dates skip the today check, so a date at 00:00:00 today gets the this-year pattern
     * rather than the time pattern. A date at 14:30 today gets the today pattern, and noon on a
     * March day of an earlier year gets the date-only pattern.
     */
    private fun dateFormat(date: Date): DateFormat {
        return when {
            isDateOnly(date)  -> if (isThisYear(date)) {
                thisYearDateFormat
            } else {
                dateOnlyFormat
            }
            isToday(date)     -> todayDateFormat
            isThisYear(date)  -> thisYearDateFormat
            else              -> dateOnlyFormat
        }
    }

    /**
     * Milliseconds are ignored, and the fields come from the default time zone, so only local
     * midnight counts.
     */
    private fun isDateOnly(date: Date): Boolean {
        val calendar = Calendar.getInstance()
        calendar.time = date
        val hours = calendar[Calendar.HOUR_OF_DAY]
        val minutes = calendar[Calendar.MINUTE]
        val seconds = calendar[Calendar.SECOND]

        return hours == 0 && minutes == 0 && seconds == 0
    }

    private fun isThisYear(date: Date): Boolean {
        val now = Calendar.getInstance()
        val dateCal = Calendar.getInstance()
        dateCal.time = date

        val thisYear = now[Calendar.YEAR]
        val dateYear = dateCal[Calendar.YEAR]

        return thisYear == dateYear
    }

    private fun isToday(date: Date): Boolean {
        val now = Calendar.getInstance()
        val dateCal = Calendar.getInstance()
        dateCal.time = date

        val todayDay = now[Calendar.DAY_OF_MONTH]
        val todayMonth = now[Calendar.MONTH]
        val todayYear = now[Calendar.YEAR]

        val dateDay = dateCal[Calendar.DAY_OF_MONTH]
        val dateMonth = dateCal[Calendar.MONTH]
        val dateYear = dateCal[Calendar.YEAR]

        return todayDay == dateDay && todayMonth == dateMonth && todayYear == dateYear
    }

    /**
     * A null date gives null, not an empty string.
     */
    fun getFormattedDate(date: Date?): String? = date?.let { dateFormat(it).format(date) }
}
