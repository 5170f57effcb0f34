/*
 * Keeps the last viewed page index for each edition in shared preferences, under the fixed prefix
 * followed by the edition UUID string.
 */
package fi.selbenix.editions.reader.editions

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.utils.AndroidVersionUtils
import java.util.UUID

class ReadingProgressStore(context: Context) {
    private val prefs: SharedPreferences

    init {
        prefs = AndroidVersionUtils.legacyPreferences(context)
    }

    fun currentPageIndex(editionId: UUID): Int {
        // An edition that was never stored reads as 0, the first page.
        return prefs.getInt(LAST_PAGE_INDEX_PREFIX + editionId, 0)
    }

    fun storeCurrentIndex(editionId: UUID, pageIndex: Int) {
        // Negative indexes are ignored, so the previously stored value is kept.
        if (pageIndex < 0) {
            return
        }
        val editor = prefs.edit()
        editor.putInt(LAST_PAGE_INDEX_PREFIX + editionId, pageIndex)
        editor.apply()
    }

    private companion object {
        private const val LAST_PAGE_INDEX_PREFIX = "lastPageIndex."
    }
}
