/*
 * Backs the push notification settings screen and applies the user's changes to it. Each setter
 * logs an analytics event, writes the new value to pushSettings, asks notificationsManager to
 * update registration and then sends a fresh ViewModel to the listener. viewModel() holds no
 * cached state: it rebuilds the model from the stored switch and topic flags and the configured
 * topic list on every call.
 */
package fi.selbenix.maggio.library.notifications.settingsui

import fi.selbenix.common.notifications.PushNotificationTopic
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.maggio.library.analytics.onMasterSwitchChange
import fi.selbenix.maggio.library.analytics.onTopicDidChangeSelection
import fi.selbenix.maggio.library.notifications.NotificationsManager

/**
 * Interactor for push notification settings screen.
 */
class PushNotificationSettingsInteractor(
    private val notificationsManager: NotificationsManager,
    private val pushSettings: PushNotificationSettings,
    private val pushNotificationConfig: PushNotificationsConfiguration,
) {

    data class ViewModel(
        val masterSwitchOn: Boolean,
        val topicsDescription: String,
        val topics: List<Topic>,
    )

    data class Topic(
        val id: String,
        val name: String,
        val description: String?,
        val checked: Boolean,
        val enabled: Boolean,
    )

    interface Listener {

        fun onViewModelUpdate(viewModel: ViewModel)
    }

    /**
     * Only one listener is kept, so a later addListener replaces the earlier one.
     */
    private var listener: Listener? = null

    private fun postViewModelUpdate() {
        // Does nothing while no listener is set; otherwise the model is rebuilt from the current
        // settings.
        listener?.onViewModelUpdate(viewModel())
    }

    private fun updateRegistration() {
        notificationsManager.updateRegistration()
    }

    fun addListener(listener: Listener) {
        this.listener = listener
        // Sends the current model at once, so the screen can show state without waiting for a
        // change.
        postViewModelUpdate()
    }

    fun setMasterSwitchEnabled(enabled: Boolean) {
        onMasterSwitchChange(enabled)
        pushSettings.areUserVisiblePushNotificationsEnabled = enabled
        // Runs after the settings write, so the manager reads the new value.
        updateRegistration()
        postViewModelUpdate()
    }

    fun setTopicEnabled(identifier: String, enabled: Boolean) {
        onTopicDidChangeSelection(identifier, enabled)
        pushSettings.setTopicEnabled(identifier, enabled)
        updateRegistration()
        postViewModelUpdate()
    }

    /**
     * Get the settings screen model.
     */
    fun viewModel(): ViewModel {
        val masterSwitchOn = pushSettings.areUserVisiblePushNotificationsEnabled

        return ViewModel(
            masterSwitchOn = masterSwitchOn,
            topicsDescription = pushNotificationConfig.topicsDescription,
            topics = pushNotificationConfig.topics.filterNot { it.name.isNullOrEmpty() }.map {
                // Topics whose name is null or empty were dropped by filterNot above, so the later
                // name!! cannot throw; checked is the stored flag, kept even while the master
                // switch is off.
                val checked = pushSettings.isTopicEnabled(it.id)
                // enabled follows the master switch: with the switch off, a checked topic shows
                // checked but disabled.
                Topic(
                    id = it.id,
                    name = it.name!!,
                    description = it.description,
                    checked = checked,
                    enabled = masterSwitchOn,
                )
            },
        )
    }
}
