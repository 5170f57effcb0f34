package fi.selbenix.common.interfaces

/** Gives the current analytics context (user, device, session values) by key. */
interface AnalyticsContextProvider {
    fun analyticsContext(): Map<String, Any?>
}
