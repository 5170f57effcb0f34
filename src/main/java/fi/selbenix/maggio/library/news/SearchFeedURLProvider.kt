package fi.selbenix.maggio.library.news

import android.net.Uri

/**
 * Makes the search feed URL for a query from the app config's template: "%s" in the template is
 * replaced by the encoded query; without it the query is added as the parameter "q". A blank query
 * gives null.
 */
class SearchFeedURLProvider(private val urlTemplate: String) {
    fun getUrl(text: String): String? {
        val query = text.trim().takeIf { it.isNotEmpty() } ?: return null
        if (urlTemplate.isBlank()) return null
        return if (urlTemplate.contains("%s")) {
            urlTemplate.replace("%s", Uri.encode(query))
        } else {
            Uri.parse(urlTemplate).buildUpon().appendQueryParameter("q", query).build().toString()
        }
    }
}
