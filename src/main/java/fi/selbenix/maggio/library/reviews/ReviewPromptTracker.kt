/*
 * Persists the inputs of the review prompt rules in SharedPreferences under three keys. The last
 * prompt time is kept in milliseconds, launch times as comma-joined milliseconds, and e-editions
 * read as a counter. The getters parse the stored values on every read, and the on* methods write
 * back through edit.
 */
package fi.selbenix.maggio.library.reviews

import android.content.SharedPreferences
import androidx.core.content.edit
import java.util.Date

/**
 * Remembers what the review prompt rules need: when the prompt was last shown, the latest app
 * launches (at most [maxEntries]) and how many e-editions were read.
 */
class ReviewPromptTracker(private val maxEntries: Int, private val preferences: SharedPreferences) {
    /**
     * A stored 0 (or no value) means the prompt was never shown, so the result is null.
     */
    val lastPromptDate: Date?
        get() = preferences.getLong(KEY_LAST_PROMPT, 0L).takeIf { it > 0L }?.let { Date(it) }

    /**
     * Entries that are not numbers are skipped instead of failing the whole list.
     */
    val appLaunches: List<Date>
        get() = preferences.getString(KEY_LAUNCHES, null)
            ?.split(',')
            ?.mapNotNull { it.toLongOrNull()?.let(::Date) }
            ?: emptyList()

    val issuesRead: Int
        get() = preferences.getInt(KEY_ISSUES_READ, 0)

    fun onPromptRequested() {
        preferences.edit { putLong(KEY_LAST_PROMPT, System.currentTimeMillis()) }
    }

    fun onAppLaunch() {
        // With maxEntries 3 and stored [a, b, c], the result is [b, c, now]. A maxEntries of 0 or
        // less still keeps the newest launch.
        val launches = (appLaunches.map { it.time } + System.currentTimeMillis()).takeLast(maxEntries.coerceAtLeast(1))
        preferences.edit { putString(KEY_LAUNCHES, launches.joinToString(",")) }
    }

    fun onIssueRead() {
        // The count is read and rewritten; it starts from 0 when nothing is stored.
        preferences.edit { putInt(KEY_ISSUES_READ, issuesRead + 1) }
    }

    private companion object {
        const val KEY_LAST_PROMPT = "ReviewPromptTracker.lastPrompt"
        const val KEY_LAUNCHES = "ReviewPromptTracker.launches"
        const val KEY_ISSUES_READ = "ReviewPromptTracker.issuesRead"
    }
}
