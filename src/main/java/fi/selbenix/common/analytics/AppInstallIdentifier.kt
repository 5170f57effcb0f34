package fi.selbenix.common.analytics

import android.content.SharedPreferences
import java.util.UUID

/** A random identifier of this installation, made on first use and kept in [preferences]. */
class AppInstallIdentifier(private val preferences: SharedPreferences) {

    @Synchronized
    fun getId(): String {
        preferences.getString(KEY, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        preferences.edit().putString(KEY, id).apply()
        return id
    }

    private companion object {
        const val KEY = "RichieAppInstallIdentifier"
    }
}
