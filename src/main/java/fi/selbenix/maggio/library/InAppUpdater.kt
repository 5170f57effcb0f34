package fi.selbenix.maggio.library

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import com.google.android.gms.tasks.TaskExecutors
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.io.model.InAppUpdateConfig
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext
import java.util.Date
import kotlin.system.exitProcess

class InAppUpdater(
    private val activity: Activity,
    private val config: InAppUpdateConfig,
    private val snackbarView: View,
    private val localeContext: LocaleContext,
) {

    private val appUpdateManager = AppUpdateManagerFactory.create(activity)
    private var lastFlexibleUpdateShown: Date? = null
    private var isDestroyed = false

    /**
     * Monitors the status of the flexible update in progress. Shows a notification once the update
     * has been downloaded and stops listening when the update has reached a final state.
     */
    private fun monitorFlexibleUpdate() {
        var listener: InstallStateUpdatedListener? = null
        // The listener is declared before it is assigned so the lambda can refer to itself and
        // unregister once the install reaches a final state.
        listener = InstallStateUpdatedListener { installState ->
            if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                showUpdateCompletedNotification()
            }
            when (installState.installStatus()) {
                InstallStatus.CANCELED,
                InstallStatus.DOWNLOADED,
                InstallStatus.FAILED,
                InstallStatus.INSTALLED,
                -> {
                    // DOWNLOADED counts as final here, so the completion snackbar is shown at most
                    // once per monitored update.
                    listener?.let { appUpdateManager.unregisterListener(it) }
                }
            }
        }.also { appUpdateManager.registerListener(it) }
    }

    /**
     * Displays a Snackbar notification informing the user that an update has been downloaded and is
     * ready to be installed, along with an action button to complete the update.
     */
    private fun showUpdateCompletedNotification() {
        // Install state callbacks can fire after onDestroy, and no snackbar is shown then.
        if (isDestroyed) {
            return
        }
        val snackbarTitle = localeContext.getString(
            R.string.ui_app_update_snackbar_title,
        )
        val snackbar = Snackbar.make(snackbarView, snackbarTitle, Snackbar.LENGTH_INDEFINITE)
            .setAction(localeContext.getString(R.string.ui_app_update_snackbar_button)) {
                onUpdateCompletedClicked(this, it)
            }
        val buttonColor = ResourcesCompat.getColor(
            activity.resources,
            R.color.m_app_update_button_color,
            null,
        )

        ((snackbar.view as ViewGroup).getChildAt(0) as SnackbarContentLayout).actionView.setTextColor(buttonColor)
        snackbar.show()
    }

    /**
     * Handles the click event for the Snackbar's action button, initiating the installation of the
     * downloaded update.
     *
     * @param view The view that was clicked (usually the Snackbar's action button).
     */
    private fun onUpdateCompletedClicked(self: InAppUpdater, view: View) {
        self.appUpdateManager.completeUpdate()
    }

    /**
     * Initiates an in-app update flow with the specified update options.
     *
     * @param appUpdateInfo Information about the available update.
     * @param options       The options of the update flow to start (IMMEDIATE or FLEXIBLE).
     */
    private fun startUpdate(appUpdateInfo: AppUpdateInfo, options: AppUpdateOptions) {
        // Update info arrives asynchronously, possibly after onDestroy. No flow is started then,
        // and the debounce timestamp is left unchanged.
        if (isDestroyed) {
            return
        }

        if (options.appUpdateType() == AppUpdateType.FLEXIBLE) {
            // The timestamp is set before the flow starts, so the 20h debounce in checkForUpdates
            // applies even when the user declines or the flow fails.
            lastFlexibleUpdateShown = Date()
        }

        // The result listener runs on the main thread, so it can read isDestroyed and touch views
        // directly.
        appUpdateManager.startUpdateFlow(appUpdateInfo, activity, options)
            .addOnSuccessListener(TaskExecutors.MAIN_THREAD) {
                // Cancelling an immediate update closes the app
                if (options.appUpdateType() == AppUpdateType.IMMEDIATE && it == Activity.RESULT_CANCELED) {
                    exitProcess(0)
                }
                // Any result other than OK, including a cancelled flexible update, skips
                // monitoring.
                if (it != Activity.RESULT_OK) {
                    Log.warn {
                        "Update failed with result: $it"
                    }
                    return@addOnSuccessListener
                }
                if (options.appUpdateType() == AppUpdateType.FLEXIBLE) {
                    monitorFlexibleUpdate()
                }
            }
    }

    /**
     * Checks for app updates if enough time has passed since the last flexible update was shown and
     * if an update is available.
     *
     * This function uses the [appUpdateManager] to query for update information and then calls
     * [startUpdateIfAvailable] to handle the update flow.
     */
    fun checkForUpdates() {
        val lastFlexibleUpdateShown = this.lastFlexibleUpdateShown
        // 20 * 60 * 60 * 1000 = 72,000,000 ms. Only flexible updates set the timestamp, so
        // immediate updates are never debounced.
        if (lastFlexibleUpdateShown != null &&
            Date().time - lastFlexibleUpdateShown.time < 20 * 60 * 60 * 1_000L // 20h debounce
        ) {
            return
        }

        if (!config.isEnabled) {
            return
        }

        appUpdateManager.appUpdateInfo.addOnSuccessListener(TaskExecutors.MAIN_THREAD) { appUpdateInfo ->
            startUpdateIfAvailable(
                appUpdateInfo,
            )
        }
    }

    /**
     * Checks if an in-app update is available and initiates the update flow if it is and the installed
     * version is stale enough.

     * @param appUpdateInfo Information about the available update.
     */
    private fun startUpdateIfAvailable(appUpdateInfo: AppUpdateInfo) {
        when (appUpdateInfo.updateAvailability()) {
            // An immediate update that has already started is resumed without checking the
            // staleness thresholds.
            UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                startUpdate(appUpdateInfo, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build())
            }

            UpdateAvailability.UPDATE_AVAILABLE -> {
                // A missing staleness counts as 0 days, so no update is offered unless a threshold
                // is 0 or less.
                val stalenessDays = appUpdateInfo.clientVersionStalenessDays() ?: 0
                val showFlexibleUpdate = stalenessDays >= config.flexibleUpdateThreshold
                val showImmediateUpdate = stalenessDays >= config.immediateUpdateThreshold

                // Past the immediate threshold, IMMEDIATE is preferred and FLEXIBLE is the
                // fallback. Below it, only FLEXIBLE is tried.
                val updateType = when {
                    showImmediateUpdate -> when {
                        appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) -> AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
                        appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) -> AppUpdateOptions.newBuilder(
                            AppUpdateType.FLEXIBLE,
                        ).build()
                        else -> null
                    }

                    showFlexibleUpdate && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) -> AppUpdateOptions.newBuilder(
                        AppUpdateType.FLEXIBLE,
                    ).build()
                    else -> null
                }

                if (updateType != null) {
                    startUpdate(appUpdateInfo, updateType)
                }
            }

            // No update, or unknown availability, is ignored silently. Any other value is logged.
            UpdateAvailability.UNKNOWN,
            UpdateAvailability.UPDATE_NOT_AVAILABLE,
            -> {}
            else -> {
                Log.warn {
                    "Unknown update availability: ${appUpdateInfo.updateAvailability()}"
                }
            }
        }
    }

    /**
     * Called when the activity is being destroyed. Marks the updater as destroyed, preventing further
     * operations.
     */
    fun onDestroy() {
        isDestroyed = true
    }
}
