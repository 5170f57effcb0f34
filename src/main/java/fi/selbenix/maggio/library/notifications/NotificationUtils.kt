/*
 * Creates and deletes Android notification channels; both do nothing below API 26, where channels
 * do not exist.
 */
package fi.selbenix.maggio.library.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

object NotificationUtils {
    fun configureNotificationChannel(context: Context, channelId: String, channelName: String, isSoundEnabled: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
        // A channel's sound is fixed once the channel is created, so a later call for the same id
        // with other sound settings does not change it.
        if (!isSoundEnabled) channel.setSound(null, null)
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    fun deleteNotificationChannel(context: Context, channelId: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        context.getSystemService(NotificationManager::class.java).deleteNotificationChannel(channelId)
    }
}
