package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * These strings are the event names and attribute keys as recorded. Renaming one splits the data
 * already collected.
 */
internal const val PUSH_NOTIFICATIONS_MASTER_SWITCH_CHANGED = "Push notifications: master switch changed"
internal const val PUSH_NOTIFICATION_MASTER_STATE = "PushNotificationMasterState"

internal const val PUSH_NOTIFICATIONS_TOPIC_SWITCH_CHANGED = "Push notifications: topic switch changed"
internal const val PUSH_NOTIFICATION_TOPIC_ID = "PushNotificationTopicID"
internal const val PUSH_NOTIFICATION_TOPIC_STATE = "PushNotificationTopicState"

internal const val PUSH_NOTIFICATIONS_SUBSCRIPTION_STATUS = "Push notifications: subscription status"
internal const val PUSH_NOTIFICATION_TOKEN = "PushNotificationToken"
internal const val PUSH_NOTIFICATION_SUBSCRIBED_TOPICS = "PushNotificationSubscribedTopics"

/**
 * Should be called when push notification master switch changes state
 *
 * @param state The state of the master switch. True for ON, False for OFF
 */
fun onMasterSwitchChange(state: Boolean) {
    Event.create(PUSH_NOTIFICATIONS_MASTER_SWITCH_CHANGED)
        .withAttribute(PUSH_NOTIFICATION_MASTER_STATE, state)
        .also(LibraryAnalytics::write)
}

/**
 * Should be called when a push notification topic is selected or unselected
 *
 * @param topicId The topic ID of the changed topic
 * @param state The state of the topic selection. True for selected, False for unselected
 */
fun onTopicDidChangeSelection(topicId: String, state: Boolean) {
    Event.create(PUSH_NOTIFICATIONS_TOPIC_SWITCH_CHANGED)
        .withAttribute(PUSH_NOTIFICATION_TOPIC_ID, topicId)
        .withAttribute(PUSH_NOTIFICATION_TOPIC_STATE, state)
        .also(LibraryAnalytics::write)
}

/**
 * Sends the current push notification token and topic selection state.
 *
 * @param notificationToken The push notification token
 * @param topics List of the currently selected push topic IDs
 */
fun sendNotificationsSubscriptionStatus(notificationToken: String, topics: Array<String>?) {
    // The topics are sent as one comma-joined string, not as an array attribute.
    Event.create(PUSH_NOTIFICATIONS_SUBSCRIPTION_STATUS)
        .withAttribute(PUSH_NOTIFICATION_TOKEN, notificationToken)
        .withAttribute(PUSH_NOTIFICATION_SUBSCRIBED_TOPICS, topicsToString(topics))
        .also(LibraryAnalytics::write)
}

/**
 * Sorting makes the value independent of selection order, e.g. ["sports", "news"] gives
 * "news,sports". A null array and an empty array both give "".
 */
private fun topicsToString(topics: Array<String>?): String {
    return topics?.sortedArray()?.joinToString(",") ?: ""
}
