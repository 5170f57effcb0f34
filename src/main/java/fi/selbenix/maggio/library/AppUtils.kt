package fi.selbenix.maggio.library

import android.content.Context
import com.jakewharton.processphoenix.ProcessPhoenix
import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.extensions.editAndCommit
import fi.selbenix.common.utils.AndroidVersionUtils

object AppUtils {
    private const val KEY_FORCE_FOREGROUND_RESTART_ID = "force_foreground_restart_id"

    fun restartApp(context: Context) {
        ProcessPhoenix.triggerRebirth(context)
    }

    /**
     * If the given `identifier` differs from the last stored identifier, it is stored and the
     * app restarted.
     * @param context Application context
     * @param identifier Identifier to store and compare
     */
    fun restartAppIfIdentifierHasChanged(context: Context, identifier: String?) {
        // The app restarts only for a new, non-blank identifier. A null or blank identifier never
        // triggers a restart.
        if (saveForceForegroundRestartIdentifier(context, identifier)) {
            restartApp(context)
        }
    }

    /**
     * Compare and persist the given forced foreground restart identifier to the device's
     * preferences, returns `true` if differs from the previous so the caller will restart
     * the application.
     *
     * @param context Application context
     * @param identifier Identifier to store and compare
     * @return Whether or not the identifier has changed, and app restart is needed.
     */
    fun saveForceForegroundRestartIdentifier(context: Context, identifier: String?): Boolean {
        val preferences = AndroidVersionUtils.legacyPreferences(context)
        val currentIdentifier = preferences.getString(KEY_FORCE_FOREGROUND_RESTART_ID, null)

        // Null or blank identifiers clear the stored value, so the next non-blank identifier
        // always counts as changed.
        return if (!identifier.isNullOrBlank()) {
            // only commit and restart when value changes
            if (identifier == currentIdentifier) return false

            // This is committed synchronously so the new value is written before the caller
            // restarts the process. Otherwise the restarted app could read the old identifier and
            // restart again.
            preferences.editAndCommit {
                putString(KEY_FORCE_FOREGROUND_RESTART_ID, identifier)
            }
            true
        } else {
            // no identifier in use: remove any stored one
            preferences.editAndApply {
                remove(KEY_FORCE_FOREGROUND_RESTART_ID)
            }
            false
        }
    }
}
