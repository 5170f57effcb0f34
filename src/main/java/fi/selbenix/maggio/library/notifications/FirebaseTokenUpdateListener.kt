/*
 * Makes sure a push token is stored under "push_instance_token" in shared preferences before
 * launch goes on, and signals this through one Single per call. Four paths can finish the subject.
 * Three succeed: a token already stored, the token updater's callback, or a token written
 * elsewhere and seen through the preference listener. The fourth fails it after 15 seconds. Each
 * path checks isCompleted first, so the first one wins and later ones do nothing. Errors are
 * mapped to a plain Unit success on return, so a missing token never fails the launch.
 */
package fi.selbenix.maggio.library.notifications

import android.content.SharedPreferences
import fi.selbenix.common.Log
import fi.selbenix.common.rx.isCompleted
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.AppLaunchLogForwarder
import fi.selbenix.maggio.library.LaunchCompletedSteps
import fi.selbenix.maggio.library.LaunchError
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

/**
 * Helper class for getting Firebase ID before launch.
 */
class FirebaseTokenUpdateListener(
    private val sharedPreferences: SharedPreferences,
    private val launchLogListener: AppLaunchLogForwarder
) : SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Holds the subject of the latest ensureFirebaseId call. The preference listener only
     * completes this one, so a new call changes which subject a later token write completes.
     */
    private var firebaseIdSubject: SingleSubject<Unit>? = null

    private fun hasToken(): Boolean =
        sharedPreferences.contains("push_instance_token")

    private val tokenUpdater = FirebaseTokenUpdater()

    /**
     * Pull firebase id from Firebase api or if already existing, return that.
     *
     * @return Single<Unit> does not return firebase id, it's stored in sharedPreferences.
     */
    fun ensureFirebaseId(): Single<Unit> {
        val subject = SingleSubject.create<Unit>()
        firebaseIdSubject = subject
        // Registering before the check lets a token written by other code while the updater is
        // running still complete the subject.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)

        if (hasToken()) {
            launchLogListener.onStepCompleted(LaunchCompletedSteps.ENSURE_FIREBASE_ID.value)
            subject.onSuccess(Unit)
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        } else {
            tokenUpdater.updateToken(
                { token: String? ->
                    // Store the new token in shared_prefs if none is stored yet.
                    if (token != null && !hasToken() && !subject.isCompleted()) {
                        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
                        sharedPreferences.edit().putString("push_instance_token", token).apply()
                        launchLogListener.onStepCompleted(LaunchCompletedSteps.ENSURE_FIREBASE_ID.value)
                        if (!subject.isCompleted()) subject.onSuccess(Unit)
                    } else if (token == null && !subject.isCompleted()) {
                        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
                        subject.onError(Exception("${LaunchError.FIREBASE_ID_NULL.code}"))
                    }
                },
                {
                    if (!subject.isCompleted()) {
                        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
                        subject.onError(Exception("${LaunchError.FIREBASE_ID_RETRIEVING.code} ${it.message}"))
                    }
                }
            )
            // The timer is not cancelled when another path wins first, but its isCompleted check
            // then makes it do nothing.
            timeoutFetchAfterTimeout(subject)
        }

        // if error, don't fail the launch.
        return subject.onErrorReturn { }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (key == "push_instance_token") {
            val value =
                sharedPreferences?.getString("push_instance_token", null)
            // A removed or empty value is ignored, so clearing the token does not count as
            // success.
            if (!value.isNullOrEmpty()) {
                firebaseIdSubject?.let { if (!it.isCompleted()) it.onSuccess(Unit) }
                this.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
            }
        }
    }

    private fun timeoutFetchAfterTimeout(firebaseIdSubject: SingleSubject<Unit>) {
        AndroidVersionUtils.currentLooperHandler().postDelayed({
            if (!firebaseIdSubject.isCompleted()) {
                Log.error("Could not get Firebase id")
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
                firebaseIdSubject.onError(Exception("${LaunchError.FIREBASE_ID_TIMEOUT.code}"))
            }
        }, 15000)
    }
}
