/*
 * Every call writes to the app log first and then hands the same error or breadcrumb to Sentry.
 */
package fi.selbenix.common.utils

import fi.selbenix.common.Log
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel

/**
 * Error reports and breadcrumbs through Sentry; without a configured Sentry they are only logged.
 */
object RichieErrorReporting {

    @JvmStatic
    fun sendErrorReport(throwable: Throwable) {
        Log.error("Error report", throwable)
        Sentry.captureException(throwable)
    }

    @JvmStatic
    fun sendErrorReport(title: String, description: String, extraInfo: Map<String, Any?>?) {
        Log.error("Error report: $title, $description: $extraInfo")
        // The extras go in as a context named by description, each value turned into its string or
        // null; a null map gives an empty context.
        Sentry.captureMessage(title, SentryLevel.ERROR) { scope ->
            scope.setContexts(description, extraInfo.orEmpty().mapValues { it.value?.toString() })
        }
    }

    @JvmStatic
    fun addBreadcrumb(message: String) {
        Log.debug(message)
        Sentry.addBreadcrumb(Breadcrumb(message))
    }
}
