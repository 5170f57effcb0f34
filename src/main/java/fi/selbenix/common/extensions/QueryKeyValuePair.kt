/*
 * Holds one query component; the value is null when the component had no equals sign.
 */
package fi.selbenix.common.extensions

data class QueryKeyValuePair(val key: String, val value: String?)
