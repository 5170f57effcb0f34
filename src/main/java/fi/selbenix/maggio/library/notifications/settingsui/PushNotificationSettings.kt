/*
 * Resolves push notification preferences stored on the user profile. The global flag passes
 * straight through to the profile. Per-topic state prefers a stored override and otherwise falls
 * back to the configured topic's autoEnable, so an override of news=false beats autoEnable=true.
 */
package fi.selbenix.maggio.library.notifications.settingsui

import fi.selbenix.common.notifications.PushNotificationTopic
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.maggio.library.UserProfile

class PushNotificationSettings(private val userProfile: UserProfile,
                               private val pushNotificationConfig: PushNotificationsConfiguration) {

    private fun topicWithIdentifier(identifier: String): PushNotificationTopic? {
        return pushNotificationConfig.topics.find { it.id == identifier }
    }

    var areUserVisiblePushNotificationsEnabled: Boolean
        get() {
            return userProfile.areUserVisiblePushNotificationsEnabled
        }
        set(enabled) {
            userProfile.areUserVisiblePushNotificationsEnabled = enabled
        }

    fun isTopicEnabled(id: String): Boolean {
        // Ids not in the configuration read as disabled, even when an override is stored for them.
        val topic = topicWithIdentifier(id) ?: return false
        val overrides = userProfile.pushTopicEnableOverrides
        val enabledOverride = overrides?.get(topic.id)
        return enabledOverride ?: topic.autoEnable
    }

    fun setTopicEnabled(id: String, enabled: Boolean) {
        val existing = userProfile.pushTopicEnableOverrides
        // Copies into a new map and assigns it back whole. A missing map starts empty, and the id
        // is not checked against the configuration.
        val updated = existing?.toMutableMap() ?: LinkedHashMap()
        updated[id] = enabled
        userProfile.pushTopicEnableOverrides = updated
    }
}
