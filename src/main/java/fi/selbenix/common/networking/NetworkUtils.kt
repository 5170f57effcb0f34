package fi.selbenix.common.networking

import fi.selbenix.common.extensions.QueryKeyValuePair

object NetworkUtils {
    /**
     * Joins the pairs as "k=v&k2"; a null value gives the bare key. Nothing is percent-encoded,
     * matching URL.queryParams(), which does not decode.
     */
    fun queryStringFromQueryParams(queryParams: List<QueryKeyValuePair>): String =
        queryParams.joinToString("&") { pair -> pair.value?.let { "${pair.key}=$it" } ?: pair.key }
}
