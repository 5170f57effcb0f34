/*
 * Holds a date format pattern together with a localize flag.
 */
package fi.selbenix.common.appconfig.n3k

data class DateFormat(
    val pattern: String,
    val localize: Boolean,
)
