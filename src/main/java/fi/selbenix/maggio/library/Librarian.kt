/*
 * Keeps the remote reporting rules taken from the appconfig, installs the crash handler, logs and
 * sends errors, and reads the version and install id of the app. reportError always logs locally,
 * while sending it remotely depends on the rules in force at the moment of the call.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.appconfig.RemoteReporting
import fi.selbenix.common.appconfig.shouldAcceptRemoteReportingEvent
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.RichieErrorReporting

/**
 * Error reporting and version information of the app.
 */
object Librarian {
    /**
     * Replaced as a whole from whichever thread sets it; volatile makes the new list visible to
     * threads that call reportError. It stays empty until setRemoteReportingConfig is called.
     */
    @Volatile
    private var remoteReportingConfig: List<RemoteReporting> = emptyList()

    fun setRemoteReportingConfig(config: List<RemoteReporting>) {
        remoteReportingConfig = config
    }

    /**
     * Uncaught exceptions are reported before the previous handler (the platform's) ends the
     * process.
     */
    fun setUpCrashReportSystem(application: Application, storageOption: StorageOption) {
        // Captured before it is replaced, so the new handler can pass the crash on to it.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.error("Uncaught exception in ${thread.name} (${application.packageName}, storage $storageOption)", throwable)
            RichieErrorReporting.sendErrorReport(throwable)
            // When there was no previous handler, nothing else runs after the report.
            previous?.uncaughtException(thread, throwable)
        }
    }

    /**
     * The remote reporting rules of the appconfig decide whether the error is sent.
     */
    fun reportError(message: String, throwable: Throwable?) {
        Log.error(message, throwable)
        if (shouldAcceptRemoteReportingEvent(remoteReportingConfig, "librarian", message, throwable)) {
            // A missing throwable is sent as an empty description.
            RichieErrorReporting.sendErrorReport(message, throwable?.toString() ?: "", null)
        }
    }

    fun getAuthorizationIdentifier(context: Context): String? =
        AppInstallIdentifier(AndroidVersionUtils.legacyPreferences(context)).getId()

    /**
     * versionCode is returned as a decimal string.
     */
    @Suppress("DEPRECATION")
    fun getBuildVersion(context: Context): String =
        AndroidVersionUtils.packageInfo(context).versionCode.toString()

    /**
     * A null versionName gives an empty string.
     */
    fun getClientVersion(context: Context): String =
        AndroidVersionUtils.packageInfo(context).versionName ?: ""
}
