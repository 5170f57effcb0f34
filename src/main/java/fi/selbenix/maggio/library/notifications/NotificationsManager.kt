/*
 * Routes incoming push messages into notification handling and keeps the push registration
 * current. Messages arrive either as a Bundle or as an FCM RemoteMessage. Every public entry point
 * except checkNotificationFromBundle and requestNotificationPermissionIfNeeded waits on
 * appConfigIsAvailable, so its work runs only after userProfile.appConfigObservable has emitted.
 * Both message paths flatten their data into a string map and pass it to a handler built by
 * pushNotificationConfigProvider. A notification body is shown as a toast on the main thread.
 * Registration state lives in the single PushNotificationRegisterer built at construction, and
 * updateRegistration and the permission callback both drive it.
 */
package fi.selbenix.maggio.library.notifications

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.collection.ArrayMap
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.messaging.RemoteMessage.Notification
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import io.reactivex.Single

/**
 * Handles incoming push notifications and keeps the push notification registration
 * up to date, once the app configuration is available.
 */
class NotificationsManager(
    private val context: Context,
    private val userProfile: UserProfile,
    private val preferences: SharedPreferences,
    private val pushNotificationConfigProvider: PushNotificationConfigProvider,
    private val toastPoster: ForegroundToastPoster,
    notificationRequestHandler: NotificationRequestHandler,
    appInstallIdentifier: AppInstallIdentifier
) {

    /**
     * Built once per manager. Its init subscribes to userProfile.tokenObservable, so token changes
     * trigger registration updates even when nobody calls updateRegistration.
     */
    private val registerer = PushNotificationRegisterer(
        context = context,
        userProfile = userProfile,
        pushNotificationConfigProvider = pushNotificationConfigProvider,
        preferences = preferences,
        notificationRequestHandler = notificationRequestHandler,
        appInstallIdentifier = appInstallIdentifier
    )

    /**
     * Held in memory only, so a new manager instance may prompt again; within one instance the
     * prompt is launched at most once.
     */
    private var hasAskedForNotificationPermission = false

    fun processMessage(noteBundle: Bundle?) {
        appConfigIsAvailable.subscribeBy(
            onSuccess = {
                noteBundle?.let {
                    // Only "task_id" and the keys the config provider lists are copied; other
                    // extras are dropped. A key that is absent from the bundle is still stored,
                    // with a null value.
                    val arrayMap = ArrayMap<String?, String?>(0).apply {
                        put("task_id", noteBundle.getString("task_id"))
                        pushNotificationConfigProvider.getPushNotificationDataKeys().forEach { key ->
                            put(key, noteBundle.getString(key))
                        }
                    }
                    processData(arrayMap)
                }
            }
        )
    }

    /**
     * Processes a message received from Firebase Cloud Messaging.
     */
    fun processMessage(message: RemoteMessage) {
        appConfigIsAvailable.subscribeBy(
            onSuccess = {
                Log.info("Received push notification: $message")
                processNotification(message.notification)
                processData(message.data)
            }
        )
    }

    /**
     * At runtime the safe cast only checks for a Map, because of type erasure, so receivedData is
     * null only when data is null.
     */
    @Suppress("UNCHECKED_CAST")
    private fun processData(data: Map<String?, String?>?) {
        val receivedData = data as? Map<String, String?>
        if (receivedData == null) {
            Log.warn("Wrong data in FCM message")
            return
        }
        val pushRegistrationID = preferences.getString("push_instance_token", null)
        val taskId = receivedData["task_id"]
        // A missing token or task id is only logged; handleNotification still runs in both cases.
        if (pushRegistrationID == null) {
            Log.warn("No token stored available.")
        }
        if (taskId == null) {
            Log.warn("Notification id is missing from  message")
        }
        handleNotification(receivedData)
    }

    private fun handleNotification(data: Map<String, String?>) {
        // A fresh handler is created for every message, with a fixed channel, small icon,
        // LaunchActivity as target and a trailing 0.
        val pushNotificationDataHandler = pushNotificationConfigProvider.createPushNotificationDataHandler(context)
        pushNotificationDataHandler.handleNotification(
            data,
            R.string.default_notification_channel_id,
            R.drawable.issue_download_notification_small_icon,
            LaunchActivity::class.java,
            0
        )
    }

    private fun processNotification(notification: Notification?) {
        val pushNotificationConfig = pushNotificationConfigProvider.getPushNotificationConfig()
        // A toast appears only when the message has a notification payload and a push config
        // exists; data-only messages show nothing here.
        if (notification != null && pushNotificationConfig != null) {
            showNotificationToast(notification)
        }
    }

    private fun showNotificationToast(notification: Notification) {
        // Posted to the main looper because a Toast must be shown from the main thread, whatever
        // thread the config Single emits on.
        Handler(Looper.getMainLooper()).post {
            notification.body?.let {
                toastPoster.post(it, Toast.LENGTH_LONG)
            }
        }
    }

    /**
     * False for a null bundle or one with no string "task_id". It does not wait for the app
     * config.
     */
    fun checkNotificationFromBundle(bundle: Bundle?): Boolean {
        return bundle?.getString("task_id") != null
    }

    fun requestNotificationPermissionIfNeeded(activity: AppCompatActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !AndroidVersionUtils.areNotificationsEnabled(activity) &&
            !hasAskedForNotificationPermission
        ) {
            // registerForActivityResult must be called before the activity reaches STARTED, or
            // AndroidX throws IllegalStateException. The callback ignores the grant result and
            // re-runs registration, so the current notifications_enabled value is sent either way.
            activity
                .registerForActivityResult(ActivityResultContracts.RequestPermission()) {
                    updateRegistration()
                }
                .launch(Manifest.permission.POST_NOTIFICATIONS)
            hasAskedForNotificationPermission = true
        }
    }

    fun updateRegistration() {
        appConfigIsAvailable.subscribeBy(
            onSuccess = {
                registerer.updateRegistrationIfNeeded()
            }
        )
    }

    /**
     * Each read builds a new Single that takes the first config emission. If the observable
     * completes without emitting, the Single errors and onSuccess never runs.
     */
    private val appConfigIsAvailable: Single<Unit>
        get() = userProfile.appConfigObservable.take(1).singleOrError().map { Unit }
}
