/*
 * Shows the app-config alerts for a user profile, one after another, inside a lifecycle coroutine
 * scope. First comes the OAuth2 migration case: when the config holds an old-authentication alert
 * and the profile is legacy authenticated, the user is logged out and the coroutine suspends until
 * that dialog goes away. Only after that is the general alert configuration passed to
 * AlertPresenter, so the two dialogs never overlap.
 */
package fi.selbenix.maggio.library.ui.alerts

import android.app.AlertDialog
import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.ui.AlertPresenter
import fi.selbenix.common.ui.titleViewForAlert
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.maggio.library.ui.LogOutInteractor
import fi.selbenix.maggio.library.ui.NavigationCoordinator
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class StandaloneAlertPresenter(
    private val context: Context,
    private val scope: LifecycleCoroutineScope
) {

    private val logOutInteractor = LogOutInteractor()

    /**
     * Read again on each access, so the sign-in button uses whichever coordinator is current when
     * it is pressed.
     */
    private val navigationCoordinator: NavigationCoordinator?
        get() = Provider.navigationCoordinator.value

    private suspend fun showOAuth2LoginMigrationAlertIfNeeded(userProfile: UserProfile) {
        // Any missing config level returns early, and then the user is not logged out.
        val appConfig = userProfile.appConfig ?: return
        val oAuth2Config = appConfig.oauth2Config ?: return
        val oldAuthenticationAlert = oAuth2Config.oldAuthenticationAlert ?: return
        if (userProfile.isLegacyAuthenticated) {
            logOutInteractor.logOut(false)
            showOldAuthAlert(oldAuthenticationAlert)
        }
    }

    private suspend fun showOldAuthAlert(config: OAuth2Config.OldAuthenticationAlert) =
        suspendCancellableCoroutine<Unit> { continuation ->
            val builder = AlertDialog.Builder(context).apply {
                setCustomTitle(titleViewForAlert(this@StandaloneAlertPresenter.context, config.title.orEmpty()))
                setMessage(config.message)
                // Each way of closing the dialog, whether by button or by cancelling, resumes the
                // coroutine, so the next alert waits for it.
                setOnDismissListener { continuation.resume(Unit) }

                config.logInButtonTitle?.let {
                    setPositiveButton(it) { _, _ ->
                        navigationCoordinator?.showModalSignInView(emptyMap())
                    }
                }

                config.closeButtonTitle?.let {
                    // An empty handler is enough, because pressing the button already dismisses
                    // the dialog.
                    setNegativeButton(it) { _, _ -> }
                }
            }

            try {
                val dialog = builder.create()
                // Cancelling the scope closes the dialog, and the later resume from the dismiss
                // listener has no effect on the cancelled continuation.
                continuation.invokeOnCancellation { dialog.dismiss() }
                dialog.show()
            } catch (exception: Exception) {
                Log.error(exception)
                continuation.resume(Unit)
            }
        }

    private fun showAlertIfNeeded(userProfile: UserProfile) {
        val alertConfig = userProfile.appConfig ?: return
        AlertPresenter.presentAlerts(
            context,
            listOfNotNull(alertConfig.alertConfiguration),
            AndroidVersionUtils.preferencesName(context)
        )
    }

    fun showAppConfigAlertIfNeeded(userProfile: UserProfile) {
        scope.launchWithOuterScope {
            showOAuth2LoginMigrationAlertIfNeeded(userProfile)
            showAlertIfNeeded(userProfile)
        }
    }
}
