package fi.selbenix.common.utils

/** The value whose key equals [key] ignoring case (HTTP header names). */
fun <V> Map<String, V>.getCaseInsensitive(key: String): V? =
    get(key) ?: entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value
