/*
 * Event that RemoteReporting rules test by service, message prefix and Map context keys.
 */
package fi.selbenix.common.appconfig

public data class RemoteReportingEvent(
    val service: String,
    val message: String,
    val context: Any?,
)
