/*
 * Writes a "Push notifications: tapped" event to LibraryAnalytics. When tap info is given, its
 * item id, found flag and payload map are attached as attributes.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics

internal const val PUSH_NOTIFICATIONS_TAPPED = "Push notifications: tapped"
internal const val PUSH_NOTIFICATIONS_TAPPED_ANALYTICS_ID = "analyticsId"
internal const val PUSH_NOTIFICATIONS_TAPPED_WAS_FOUND = "wasFound"

fun userDidTapAPushNotification(articleTapInfo: PushArticleTapInfo?) {
    val event = Event.create(PUSH_NOTIFICATIONS_TAPPED)

    (if (articleTapInfo != null) {
        event.withAttribute(PUSH_NOTIFICATIONS_TAPPED_ANALYTICS_ID, articleTapInfo.publisherItemId)
            .withAttribute(PUSH_NOTIFICATIONS_TAPPED_WAS_FOUND, articleTapInfo.wasFound)
            .withAttribute("push_notification", articleTapInfo.data)
    } else {
        // With null info, the bare event is still written, with no attributes.
        event
    })
        .also(LibraryAnalytics::write)
}
