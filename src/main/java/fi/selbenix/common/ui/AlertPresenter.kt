/*
 * Shows a list of configured alerts as dialogs, one after another, and decides from stored
 * preferences whether each one is due. presentAlerts passes the first alert to presentAlert with a
 * callback that recurses on the rest. The next alert is therefore considered only after the
 * current one is skipped, clicked or cancelled. presentAlert reads and records a per-alert
 * last-shown timestamp, and showAlert builds the dialog.
 */
package fi.selbenix.common.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.appconfig.AlertDescription
import fi.selbenix.common.utils.AndroidVersionUtils
import java.util.Date

object AlertPresenter {
    private fun presentAlert(
        context: Context,
        preferences: SharedPreferences,
        alert: AlertDescription,
        onComplete: () -> Unit,
    ) {
        val info = AndroidVersionUtils.packageInfo(context)
        val lastShownIdentifier =
            preferences.getString(KEY_LAST_ALERT_IDENTIFIER, null)
        // A matching stored identifier skips the alert but still continues the chain through
        // onComplete.
        if (lastShownIdentifier == alert.identifier) {
            onComplete()
            return
        }
        val versionCode = info.versionCode
        val lastShownTimestampKey = "$KEY_LAST_SHOWN_PREFIX ${alert.identifier}"

        val maxVersion = alert.maxVersion
        val lastShownTimestamp = preferences.getLong(lastShownTimestampKey, 0)
        val now = Date().time
        // With the 300000 ms threshold, an ALWAYS alert shown 240000 ms ago fails this test; one
        // never shown has timestamp 0 and passes.
        val tooLongAgo = (now - lastShownTimestamp) > ALWAYS_SHOW_THRESHOLD
        val shouldAlwaysShow = alert.nagType == AlertDescription.NagType.ALWAYS && tooLongAgo
        val onceAndNotShown = (alert.nagType == AlertDescription.NagType.ONCE) && (lastShownTimestamp == 0L)
        val shouldAlwaysQuit = alert.nagType == AlertDescription.NagType.ALWAYS_QUIT
        val lastModified = alert.modified?.time ?: 0
        val modifiedSince = lastModified > lastShownTimestamp

        when {
            (maxVersion != null && versionCode > maxVersion) -> {
                onComplete()
            }

            (shouldAlwaysShow || onceAndNotShown || shouldAlwaysQuit || modifiedSince) -> {
                showAlert(context, alert, onComplete)
                // The timestamp stored under "lastshown <identifier>" is what stops ONCE after its
                // first showing and spaces ALWAYS showings.
                preferences.edit().putLong(lastShownTimestampKey, now).apply()
            }

            else -> onComplete()
        }
    }

    private fun showAlert(
        context: Context,
        alertDescription: AlertDescription,
        onComplete: (() -> Unit)?,
    ) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context).apply {
            setCustomTitle(titleViewForAlert(context, alertDescription.title))
            // The clicked index maps back into buttons, so a button's URL, if any, opens before
            // the chain continues or the process exits.
            setItems(
                alertDescription.buttons
                    .map { it.title }
                    .toTypedArray(),
                DialogInterface.OnClickListener { _, index ->
                    alertDescription.buttons[index]
                        .actionUrl?.toString()
                        ?.also { CommonIntentLauncher.openUrl(it, context) }

                    if (alertDescription.nagType == AlertDescription.NagType.ALWAYS_QUIT) {
                        System.exit(0)
                        error("System.exit returned normally, while it was supposed to halt JVM.")
                    }
                    onComplete?.invoke()
                },
            )
            setOnCancelListener {
                if (alertDescription.nagType == AlertDescription.NagType.ALWAYS_QUIT) {
                    System.exit(0)
                    error("System.exit returned normally, while it was supposed to halt JVM.")
                }
                onComplete?.invoke()
            }
        }

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    fun presentAlerts(
        context: Context,
        alerts: List<AlertDescription>,
        preferencesName: String? = null,
    ) {
        if (alerts.isEmpty()) return

        val preferences = preferencesName?.let {
            context.getSharedPreferences(it, Context.MODE_PRIVATE)
        } ?: AndroidVersionUtils.legacyPreferences(context)

        // Each step drops one alert, so the recursion ends at the empty-list check.
        presentAlert(context, preferences, alerts.first()) {
            presentAlerts(context, alerts.drop(1), preferencesName)
        }
    }
}
