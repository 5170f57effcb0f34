/*
 * Reads a URL's query into key and value pairs, and rebuilds the URL without its query.
 * queryParams splits on & and then on =, keeps keys as they are without percent-decoding, and logs
 * and skips components with more than one equals sign.
 */
package fi.selbenix.common.extensions

import android.net.Uri

import fi.selbenix.common.Log

import java.net.URI
import java.net.URL

fun URL.androidUri(): Uri {
    return Uri.parse(this.toString())
}

fun URL.queryParams(): List<QueryKeyValuePair> {
    val list = mutableListOf<QueryKeyValuePair>()
    // A null or blank query gives an empty list.
    query?.takeUnless { it.isBlank() }?.let { query ->
        query.split("&")
            .forEach { component ->
                val parts = component.split("=")
                // For example, a=b=c splits into three parts, so it is logged and left out.
                if (parts.size > 2) {
                    Log.warn("Unsupported component size: ${parts.size} ($component)")
                } else {
                    val key = parts.first()
                    // x= gives an empty string value, while a bare x gives null.
                    val value = if (parts.size == 2) {
                        parts[1]
                    } else {
                        null //URL query supports string with no value
                    }
                    list.add(QueryKeyValuePair(key, value))
                }
            }
    }
    return list
}

/**
 * Rebuilds the URL from its components, leaving out the query part.
 *
 * @see `queryParams`
 *
 * @return URL string without query
 */
fun URL.stringWithoutQuery(): String {
    // toURI throws URISyntaxException when the URL is not a valid URI.
    val uri = this.toURI()
    val uriWithoutQuery = URI(
        uri.scheme,
        uri.userInfo,
        uri.host,
        uri.port,
        uri.path,
        null,
        uri.fragment
    )
    return uriWithoutQuery.toString()
}
