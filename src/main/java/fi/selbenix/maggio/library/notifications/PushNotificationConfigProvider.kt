/*
 * Reads the push notification settings from the user profile and builds handlers that turn a push
 * message's data map into a system notification. The handler picks a title and text from the data,
 * and an intent for the caller's activity carries a NotificationAlertDescription and the ids. That
 * intent goes into a PendingIntent whose request code is also the notification id, and the result
 * is posted through NotificationManagerCompat. Channel, icon, activity and extra flags all come
 * from the caller, so one handler serves any app that embeds the library.
 */
package fi.selbenix.maggio.library.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import fi.selbenix.common.Log
import fi.selbenix.common.notifications.NotificationAlertDescription
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.maggio.library.UserProfile

/**
 * The push notification settings of the appconfig, and the handler that turns a push message's data
 * into a notification on the device.
 */
class PushNotificationConfigProvider(private val userProfile: UserProfile) {
    /**
     * Null when the user profile holds no push configuration.
     */
    fun getPushNotificationConfig(): PushNotificationsConfiguration? = userProfile.pushNotificationsConfiguration

    /** The data keys of a push message the app reads. */
    fun getPushNotificationDataKeys(): Collection<String> = DATA_KEYS

    /**
     * Each call makes a new handler bound to the given context.
     */
    fun createPushNotificationDataHandler(context: Context) = PushNotificationDataHandler(context)

    class PushNotificationDataHandler(private val context: Context) {
        /**
         * Posts the notification ("title", "message" or "body"); tapping it opens [activity] with
         * the article id ("article_id" or "publisher-item-id") and the whole message.
         */
        fun handleNotification(data: Map<String, String?>, channelIdRes: Int, smallIconRes: Int, activity: Class<*>, flags: Int) {
            val title = data["title"]
            // When a message has both keys, "message" wins over "body".
            val body = data["message"] ?: data["body"]
            // A message with neither a title nor text posts nothing; one of the two alone is
            // enough.
            if (title == null && body == null) {
                Log.warn("Push message without a title or text: $data")
                return
            }
            // Null values are dropped first, so the non-null assertion in mapValues cannot fail.
            val description = NotificationAlertDescription(title, body, data.filterValues { it != null }.mapValues { it.value!! })
            val intent = Intent(context, activity).apply {
                // FLAG_ACTIVITY_NEW_TASK is always set; the caller's flags are or-ed on top of it.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or flags)
                putExtra("notification_description", description)
                (data["article_id"] ?: data["publisher-item-id"])?.let { putExtra("publisher-item-id", it) }
                data["tab_id"]?.let { putExtra("tab-id", it) }
            }
            // The request code is also the notification id. Two messages with task_id "42" both
            // get "42".hashCode(), so with FLAG_UPDATE_CURRENT the second replaces the first
            // notification and its extras. Without a task_id, identical descriptions collide the
            // same way.
            val requestCode = (data["task_id"] ?: description.toString()).hashCode()
            // Android 12 and later require an explicit mutability flag on a PendingIntent.
            val pendingIntent = PendingIntent.getActivity(
                context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val notification = NotificationCompat.Builder(context, context.getString(channelIdRes))
                .setSmallIcon(smallIconRes)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()
            // Where posting is not permitted, notify throws SecurityException; it is caught, so a
            // denied permission only logs a warning.
            try {
                NotificationManagerCompat.from(context).notify(requestCode, notification)
            } catch (e: SecurityException) {
                Log.warn("Notifications are not allowed: $e")
            }
        }
    }

    private companion object {
        /**
         * Each key here is one that handleNotification reads.
         */
        val DATA_KEYS = listOf("title", "message", "body", "article_id", "publisher-item-id", "tab_id")
    }
}
