/*
 * Pairs a cached page bitmap with its last-access time, which update refreshes.
 */
package fi.selbenix.editions.reader.editions.rendering

import java.util.Date

internal class EditionsReaderImageCacheEntry(val image: PageBitmap) {
    var used = Date()

    fun update() {
        used = Date()
    }

}
