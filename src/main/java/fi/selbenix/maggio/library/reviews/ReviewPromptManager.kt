/*
 * Decides, on each call, whether to show a rate-the-app dialog, using launch, issue and prompt
 * records kept by a ReviewPromptTracker over the given SharedPreferences. A prompt within the
 * cooldown blocks it. Otherwise enough recent launches, or enough issues read, shows the dialog,
 * and a successful show is recorded.
 */
package fi.selbenix.maggio.library.reviews

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.model.AppDebugInfoProvider
import java.util.Calendar
import java.util.Date

class ReviewPromptManager internal constructor(
        private val config: ReviewPromptConfig,
        sharedPreferences: SharedPreferences,
        private val appDebugInfoProvider: AppDebugInfoProvider) {
    /**
     * The tracker gets twice the launch threshold, e.g. times 5 passes 10.
     */
    val tracker: ReviewPromptTracker = ReviewPromptTracker(config.appLaunches.times * 2, sharedPreferences)

    fun opportunityToDisplayPrompt(activity: Context) {
        val lastPrompt = tracker.lastPromptDate

        if (lastPrompt != null) {
            val daysAgo = Calendar.getInstance()
            // The cutoff is now minus the cooldown. With 30 days, a prompt from 10 days ago is
            // after the cutoff, so this returns early.
            daysAgo.add(Calendar.DAY_OF_YEAR, -config.minimumDaysBetweenPrompts)

            if (lastPrompt > daysAgo.time) {
                return
            }
        }

        var launches = tracker.appLaunches
        // Keep only the last times entries, e.g. 12 launches with times 5 keeps indexes 7 to 11.
        if (launches.size > config.appLaunches.times) {
            launches = launches.subList(launches.size - config.appLaunches.times, launches.size)
        }

        val firstLaunch = launches.firstOrNull()
        firstLaunch?.let {
            val last = Calendar.getInstance()
            last.add(Calendar.DAY_OF_YEAR, -config.appLaunches.periodDays)

            // Needs a full window whose first kept launch is no older than periodDays. Otherwise
            // control falls through to the issue rule.
            if (launches.size >= config.appLaunches.times && it >= last.time) {
                showPrompt(activity)
                return
            }
        }

        // Reached when the launch rule did not fire, including when no launches are recorded.
        if (tracker.issuesRead < config.editionsIssuesRead) {
            return
        }

        showPrompt(activity)
    }

    private fun showPrompt(activity: Context) {
        val dialogListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // Opens the store listing of this package through the market scheme. If
                    // nothing handles it, the error is logged and the dialog still dismisses.
                    val reviewIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}"))
                    try {
                        activity.startActivity(reviewIntent, null)
                    } catch (e: ActivityNotFoundException) {
                        Log.error("Unable to open play store for review")
                    }
                    dialog.dismiss()
                }

                DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
            }
        }

        val appName = appDebugInfoProvider.appName
        val promptConfig = config.textConfig

        // {{appname}} in the title is replaced by the app name, or by an empty string when the
        // name is null.
        val dialog = AlertDialog.Builder(activity).
                setTitle(promptConfig.title.replace("{{appname}}", appName ?: "")).
                setMessage(promptConfig.message).
                setPositiveButton(promptConfig.yesText, dialogListener).
                setNegativeButton(promptConfig.noText, dialogListener)

        try {
            dialog.create().show()
            // Called only after show() returns, so a failed show does not record a prompt or
            // restart the cooldown.
            tracker.onPromptRequested()
        } catch (e: Exception) {
            Log.error("Error trying to show the review prompt")
        }

    }
}
