package fi.selbenix.maggio.library.paywall

/**
 * Interface for storing meter data.
 */
interface MeterDataStore {
    /**
     * Returns a non-null map, so implementations must supply one even for unknown keys.
     */
    fun get(key: String): Map<String, Any>
    fun set(key: String, value: Map<String, Any>)
}
