package fi.selbenix.common.interfaces

interface ReadWriteKeyValueStore {
    /** The stored value, or null when there is none or it has expired. */
    fun get(key: String): String?

    /** Stores [value] for [maxAge] seconds; a [maxAge] of 0 or less keeps it until it is replaced. */
    fun set(key: String, value: String, maxAge: Int)
}
