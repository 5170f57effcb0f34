/*
 * Keeps the server-side push registration in step with the device token, the enabled topics, the
 * OS and app versions, the sender id and the external user id. currentToken and
 * currentActiveTopics start from stored preferences and the config. updateRegistrationIfNeeded
 * compares them, and several stored values, with the current state. When something differs it
 * reports status to analytics and sends a register request through NotificationRequestHandler. It
 * then deregisters any token stored under "pending_token". It runs on each
 * userProfile.tokenObservable emission and whenever NotificationsManager calls it.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.core.content.edit
import fi.selbenix.common.Log
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.Librarian
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.sendNotificationsSubscriptionStatus
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettings
import fi.selbenix.maggio.library.standalone.R
import io.reactivex.disposables.CompositeDisposable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Handles the platform appropriate steps of registering a token and subscribing to topics.
 */
class PushNotificationRegisterer(
    private val context: Context,
    private val userProfile: UserProfile,
    private val pushNotificationConfigProvider: PushNotificationConfigProvider,
    private val preferences: SharedPreferences,
    private val notificationRequestHandler: NotificationRequestHandler,
    private val appInstallIdentifier: AppInstallIdentifier
) {
    /**
     * Last token and topic list reported to analytics; this is the baseline that decides whether
     * the token or topics changed.
     */
    private var currentToken: String?
    private var currentActiveTopics: List<String>
    /**
     * Starts null, so the first update with a non-null external user id counts as a user change
     * and forces registration.
     */
    private var currentExternalUserId: String? = null
    private val disposeBag = CompositeDisposable()
    /**
     * Makes sure the initial analytics status is attempted at most once per instance.
     */
    private var initialStatusSentToAnalytics = false

    init {
        // Seeded from the stored token, so an unchanged token on the first update does not count
        // as new by itself.
        currentToken = preferences.getString("push_instance_token", null)
        currentActiveTopics = listOf()
        pushNotificationConfigProvider.getPushNotificationConfig()?.let { config ->
            currentActiveTopics = currentActiveTopicsFromConfig(config)
        }
        // Every token emission re-runs the full update; the subscription is kept in disposeBag.
        userProfile.tokenObservable.subscribeBy(
            onNext = {
                updateRegistrationIfNeeded()
            }
        ).disposeIn(disposeBag)
    }

    /**
     * The result keeps the order of config.topics and drops ids that are not active.
     */
    private fun currentActiveTopicsFromConfig(config: PushNotificationsConfiguration): List<String> {
        val userProfile = userProfile ?: return emptyList()
        val userSettings = PushNotificationSettings(userProfile, config)
        val allPushEnabledByUser = userSettings.areUserVisiblePushNotificationsEnabled
        val activeTopics: MutableList<String?> = ArrayList()
        for (topic in config.topics) {
            val id = topic.id
            var activeTopicId: String?
            if (id != null) {
                // A topic with id "a" that the user enabled and that has no name stays active even
                // when user-visible push is off. A named topic "b" that is enabled stays active
                // only when allPushEnabledByUser is true. Disabled topics are always dropped.
                activeTopicId = if (userSettings.isTopicEnabled(id)) {
                    if (topic.name == null) {
                        id
                    } else if (allPushEnabledByUser) {
                        id
                    } else {
                        null
                    }
                } else {
                    null
                }
            } else {
                activeTopicId = null
                Log.warn("null topic or null id found")
            }
            activeTopics.add(activeTopicId)
        }
        return activeTopics.filterNotNull()
    }

    private fun deregisterToken(
        pushRegistrationID: String,
        appId: String,
        userAgent: String?,
        appVersion: String,
        notificationRequestHandler: NotificationRequestHandler,
        externalUserId: String?,
        pushEnabled: Boolean
    ) {
        // Same payload shape as registerToken, but topics is an empty array and no sender id is
        // sent.
        val emptyTopicIDs = JSONArray()
        val requestData = JSONObject()
        try {
            requestData.put("app_id", appId)
            requestData.put("app_install_id", appInstallIdentifier.getId())
            requestData.put("firebase_registration_id", pushRegistrationID)
            if (userAgent != null) {
                requestData.put("user_agent", userAgent)
            }
            requestData.put("topics", emptyTopicIDs)
            requestData.put("version", appVersion)
            if (externalUserId != null) {
                requestData.put("external_user_id", externalUserId)
            }
            requestData.put("notifications_enabled", pushEnabled)
        } catch (exception: JSONException) {
            // If building the JSON fails, nothing is sent to the handler.
            Log.error(exception)
            return
        }
        Log.info("Deregistering push notification topics for token '$pushRegistrationID'")
        notificationRequestHandler.deregisterToken(requestData)
    }

    private fun registerToken(
        pushRegistrationID: String,
        senderId: String,
        appId: String,
        userAgent: String?,
        topicIds: List<String>,
        appVersion: String,
        notificationRequestHandler: NotificationRequestHandler,
        externalUserId: String?,
        pushEnabled: Boolean
    ) {
        val jsonTopicIds = JSONArray(topicIds)
        val requestData = JSONObject()
        try {
            requestData.put("app_id", appId)
            requestData.put("app_install_id", appInstallIdentifier.getId())
            requestData.put("firebase_registration_id", pushRegistrationID)
            requestData.put("firebase_sender_id", senderId)
            if (userAgent != null) {
                requestData.put("user_agent", userAgent)
            }
            requestData.put("topics", jsonTopicIds)
            requestData.put("version", appVersion)
            if (externalUserId != null) {
                requestData.put("external_user_id", externalUserId)
            }
            requestData.put("notifications_enabled", pushEnabled)
        } catch (exception: JSONException) {
            Log.error(exception)
            return
        }
        Log.info("Registering push notification topics '$topicIds' for token '$pushRegistrationID'")
        notificationRequestHandler.registerToken(requestData)
    }

    /**
     * Reports the stored token and topics from construction, before any config check. When there
     * is no token nothing is sent, yet the flag is still set, so this is never retried.
     */
    private fun sendInitialStatusIfNotSent() {
        if (!initialStatusSentToAnalytics) {
            currentToken?.let {
                try {
                    sendNotificationsSubscriptionStatus(it, currentActiveTopics.toTypedArray())
                } catch (e: Exception) {
                    Log.error("Error sending notification subscription status: ${e.message}")
                }
            }
            initialStatusSentToAnalytics = true
        }
    }

    fun updateRegistrationIfNeeded() {
        sendInitialStatusIfNotSent()

        val newPushRegistrationID = preferences.getString("push_instance_token", null)
        // Read before the config check. If no config exists, nothing below runs and the pending
        // token stays stored for a later call.
        val pendingPushRegistrationID = preferences.getString("pending_token", null)

        pushNotificationConfigProvider.getPushNotificationConfig()?.let { config ->
            val appId = config.appId
            val userAgent = UserAgent.getUserAgent(context)
            val appVersion = Librarian.getBuildVersion(context)
            val senderId = context.getString(R.string.gcm_defaultSenderId)

            val newActiveTopics = currentActiveTopicsFromConfig(config)
            // List equality is order-sensitive. Stored "T1" and new "T2" gives true. The same
            // token with topics going from ["x"] to ["x","y"] also gives true.
            val shouldUpdateTokenInAnalytics = (currentToken != newPushRegistrationID) || (currentActiveTopics != newActiveTopics)
            // The baseline moves only when a token exists; with a null token the old token and
            // topics are kept for the next comparison.
            if (newPushRegistrationID != null && shouldUpdateTokenInAnalytics) {
                sendNotificationsSubscriptionStatus(newPushRegistrationID, newActiveTopics.toTypedArray())
                currentToken = newPushRegistrationID
                currentActiveTopics = newActiveTopics
            }

            // The default of 0 makes the first run count as an OS change. A missing app version is
            // null, so it differs from any real versionName.
            val previousOsVersion = preferences.getInt("os_version", 0)
            val previousAppVersion = preferences.getString("app_version", null)
            val previousSenderId = preferences.getString("firebase_sender_id", null)
            val currentAppVersion = AndroidVersionUtils.packageInfo(context).versionName
            val currentOsVersion = Build.VERSION.SDK_INT

            val hasChangedOS = (currentOsVersion != previousOsVersion)
            val hasChangedApp = (previousAppVersion != currentAppVersion)
            // Stays true until a register call writes "firebase_sender_id" to preferences.
            val hadNoPreviousSenderID = (previousSenderId == null)
            val currentExternalId = userProfile.externalUserId
            val hasChangedUser = currentExternalUserId != currentExternalId

            // Recorded before the registration decision, so hasChangedUser is true only on the
            // first call after the id changes.
            currentExternalUserId = currentExternalId

            // A token is required. Any single change, such as a new OS level, re-sends the whole
            // registration with the current topic list.
            if (newPushRegistrationID != null &&
                (shouldUpdateTokenInAnalytics || hasChangedOS || hasChangedApp || hadNoPreviousSenderID || hasChangedUser)
            ) {
                registerToken(
                    newPushRegistrationID,
                    senderId,
                    appId,
                    userAgent,
                    newActiveTopics,
                    appVersion!!,
                    notificationRequestHandler,
                    currentExternalId,
                    AndroidVersionUtils.areNotificationsEnabled(context)
                )
                // Written right after registerToken returns, even when the JSON step failed inside
                // it. Later calls therefore see these as unchanged.
                preferences.edit {
                    putInt("os_version", currentOsVersion)
                    putString("app_version", currentAppVersion)
                    putString("firebase_sender_id", senderId)
                }
            }

            // Runs after registration in the same pass. The pending token is removed once
            // deregisterToken returns, even when the JSON step failed inside it.
            if (pendingPushRegistrationID != null) {
                deregisterToken(
                    pendingPushRegistrationID,
                    appId,
                    userAgent,
                    appVersion!!,
                    notificationRequestHandler,
                    currentExternalId,
                    AndroidVersionUtils.areNotificationsEnabled(context)
                )
                preferences.edit {
                    remove("pending_token")
                }
            }
        }
    }
}
