/*
 * Holds what a push-notification tap reports: the item id, the found flag and the payload data.
 */
package fi.selbenix.maggio.library.analytics

data class PushArticleTapInfo(
    val publisherItemId: String,
    val wasFound: Boolean,
    val data: Map<String, String>
)
