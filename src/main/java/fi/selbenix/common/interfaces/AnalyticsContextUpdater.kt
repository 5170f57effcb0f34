package fi.selbenix.common.interfaces

/** Lets loggers and screens add values to the analytics context that [AnalyticsContextProvider] gives. */
interface AnalyticsContextUpdater {
    fun updateAnalyticsContext(values: Map<String, Any?>)
}
