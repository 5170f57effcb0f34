package fi.selbenix.maggio.library.news.cache

import android.content.SharedPreferences
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.rx.valueOrNull
import fi.selbenix.maggio.library.Provider
import kotlinx.coroutines.launch

private const val lastVacuumKey = "news_cache_last_vacuum_time"
private const val vacuumIntervalMillis = 24L * 60 * 60 * 1000

/**
 * At most once a day: deletes the cached articles no section keeps offline (and their assets),
 * then compacts the database file.
 */
fun vacuumNewsCache(sharedPreferences: SharedPreferences, now: Long = System.currentTimeMillis()) {
    val lastVacuum = sharedPreferences.getLong(lastVacuumKey, 0L)
    if (now - lastVacuum < vacuumIntervalMillis) return
    sharedPreferences.edit().putLong(lastVacuumKey, now).apply()
    Scopes.main.launch {
        val newsCache = Provider.newsCache.single.valueOrNull()?.value ?: return@launch
        try {
            newsCache.deleteOrphanedArticles()
            newsCache.vacuum()
        } catch (e: Exception) {
            Log.warn(e)
        }
    }
}
