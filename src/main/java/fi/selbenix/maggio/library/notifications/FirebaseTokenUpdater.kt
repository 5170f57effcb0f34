package fi.selbenix.maggio.library.notifications

import com.google.firebase.messaging.FirebaseMessaging

/**
 * Asks Firebase messaging for this installation's push token. Without Firebase (no Google Play
 * services or no Firebase app) the error callback gets the failure.
 */
class FirebaseTokenUpdater {
    fun updateToken(onToken: (String?) -> Unit, onError: (Throwable) -> Unit) {
        try {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { onToken(it) }
                .addOnFailureListener { onError(it) }
        } catch (e: Exception) {
            onError(e)
        }
    }
}
