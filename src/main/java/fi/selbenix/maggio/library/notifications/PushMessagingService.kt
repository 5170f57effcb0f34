package fi.selbenix.maggio.library.notifications

import androidx.core.content.edit
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.Provider

/**
 * Receives the push messages and token changes of Firebase messaging. A message goes to the
 * NotificationsManager; a new token replaces the stored one, whose registration is removed.
 */
class PushMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        Provider.static.notificationsManager.processMessage(message)
    }

    override fun onNewToken(token: String) {
        Log.info("New push token")
        val preferences = AndroidVersionUtils.legacyPreferences(this)
        val old = preferences.getString("push_instance_token", null)
        preferences.edit {
            if (old != null && old != token) putString("pending_token", old)
            putString("push_instance_token", token)
        }
        Provider.static.notificationsManager.updateRegistration()
    }
}
