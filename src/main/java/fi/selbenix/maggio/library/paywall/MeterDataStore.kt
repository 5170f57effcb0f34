package fi.selbenix.maggio.library.paywall

/**
 * Interface for storing meter data.
 */
interface MeterDataStore {
    /**
     * Returns null for a key that holds nothing; setting null removes the key.
     */
    fun get(key: String): Map<String, Any>?
    fun set(key: String, value: Map<String, Any>?)
}
