package fi.selbenix.common.utils

/**
 * Hands objects over within the process (e.g. across an activity started through a browser):
 * [save] stores a value under a key and [consume] takes it out once.
 */
object TemporaryObjectHolder {
    private val values = mutableMapOf<String, Any?>()

    @JvmStatic
    fun save(key: String, value: Any?) = synchronized(values) { values[key] = value }

    @JvmStatic
    fun hasValue(key: String): Boolean = synchronized(values) { values.containsKey(key) }

    @JvmStatic
    fun consume(key: String): Any? = synchronized(values) { values.remove(key) }

    @Suppress("UNCHECKED_CAST")
    fun <T> consumeAs(key: String): T? = consume(key) as? T
}
