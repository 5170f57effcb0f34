/*
 * Keeps rendered page images and thumbnails in two maps. After each store it evicts the least
 * recently used entry across both maps until their combined byte size fits the heap-based budget.
 * Every public method locks the instance, and reads refresh the entry's timestamp. Plain and tiled
 * images share one map and key type, so storing one kind replaces the other under the same key.
 */
package fi.selbenix.editions.reader.editions.rendering

import android.graphics.Bitmap
import java.util.UUID

/**
 * Byte cost of an entry: the bitmap's byteCount, or the tiled bitmap's own sizeOf.
 */
internal fun imageMemory(image: PageBitmap): Int = when (image) {
    is PageBitmap.Image -> image.bitmap.byteCount
    is PageBitmap.TiledImage -> image.tiledBitmap.sizeOf()
}

internal class EditionsReaderImageCache {
    private val thumbnails = LinkedHashMap<UUID, EditionsReaderImageCacheEntry>()
    private val images = LinkedHashMap<EditionsReaderImageKey, EditionsReaderImageCacheEntry>()

    // Allow the cache to use a fifth of the maximum heap size.
    private val maxSize = Runtime.getRuntime().maxMemory() / 5L
    /**
     * Recomputed by summing every entry on each read, so each pass of purge's loop rescans both
     * maps.
     */
    private val totalSize: Long
        get() {
            return thumbnails.values.sumOf { imageMemory(it.image).toLong() } +
                    images.values.sumOf { imageMemory(it.image).toLong() }
        }

    private fun purge() {
        // A zero budget skips eviction entirely instead of emptying both maps.
        if (maxSize == 0L) return
        while (totalSize > maxSize) {
            val thumbnail = thumbnails.entries.minByOrNull { it.value.used }
            val image = images.entries.minByOrNull { it.value.used }
            if (thumbnail != null && image != null) {
                // Removes whichever oldest entry was used earlier. Equal timestamps can occur
                // because Date has millisecond resolution, and a tie removes the image. Example: a
                // thumbnail used at t=100 and an image at t=250 drops the thumbnail.
                if (thumbnail.value.used.before(image.value.used)) {
                    thumbnails.remove(thumbnail.key)
                } else {
                    images.remove(image.key)
                }
            } else if (thumbnail != null) {
                thumbnails.remove(thumbnail.key)
            } else if (image != null) {
                images.remove(image.key)
            } else {
                return
            }
        }
    }

    fun clear(): Unit = synchronized(this) {
        thumbnails.clear()
        images.clear()
    }

    /**
     * Returns null when this key holds a tiled image, though that entry's timestamp is still
     * refreshed.
     */
    fun getImage(key: EditionsReaderImageKey): Bitmap? = synchronized(this) {
        (images[key]?.apply { update() }?.image as? PageBitmap.Image)?.bitmap
    }

    fun getThumbnail(uuid: UUID): Bitmap? = synchronized(this) {
        (thumbnails[uuid]?.apply { update() }?.image as? PageBitmap.Image)?.bitmap
    }

    fun getTiledImage(key: EditionsReaderImageKey): PageBitmap.TiledImage? = synchronized(this) {
        images[key]?.apply { update() }?.image as? PageBitmap.TiledImage
    }

    fun setImage(key: EditionsReaderImageKey, image: Bitmap): Unit = synchronized(this) {
        images[key] = EditionsReaderImageCacheEntry(PageBitmap.Image(image))
        purge()
    }

    fun setThumbnail(uuid: UUID, image: Bitmap): Unit = synchronized(this) {
        thumbnails[uuid] = EditionsReaderImageCacheEntry(PageBitmap.Image(image))
        purge()
    }

    fun setTiledImage(key: EditionsReaderImageKey, image: PageBitmap.TiledImage): Unit = synchronized(this) {
        images[key] = EditionsReaderImageCacheEntry(image)
        purge()
    }
}
