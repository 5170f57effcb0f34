/*
 * Serves page images, thumbnails and tiled images from the cache. On a miss it renders them
 * through the renderer and stores any non-null result. The lookup and the store are separate
 * locked calls, so two threads missing the same key can both render, and the later store replaces
 * the earlier one.
 */
package fi.selbenix.editions.reader.editions.rendering

import android.graphics.Bitmap
import fi.selbenix.common.IntSize
import fi.selbenix.editions.reader.editions.Page

internal class EditionsReaderImageProvider(
    val displayDpiScale: Float,
) {
    val cache = EditionsReaderImageCache()
    val renderer = EditionsReaderImageRenderer()

    fun purgeCache() {
        cache.clear()
    }

    fun requestImage(page: Page, pixelSize: IntSize): Bitmap? {
        // The key includes pixelSize, so each size of a page is rendered and cached separately.
        val key = EditionsReaderImageKey(page.id, pixelSize)
        return cache.getImage(key) ?: renderer.renderImage(page.paths, pixelSize, displayDpiScale)
            ?.also { cache.setImage(key, it) }
    }

    fun requestThumbnail(page: Page): Bitmap? {
        // Thumbnails are keyed by page id alone, since renderThumbnail takes no size.
        return cache.getThumbnail(page.id) ?: renderer.renderThumbnail(page.paths)
            ?.also { cache.setThumbnail(page.id, it) }
    }

    fun requestTiledImage(page: Page, pixelSize: IntSize): PageBitmap.TiledImage? {
        val key = EditionsReaderImageKey(page.id, pixelSize)
        return cache.getTiledImage(key)
            ?: renderer.renderTiledImage(page.paths, pixelSize, displayDpiScale)?.let {
                PageBitmap.TiledImage(it)
            }?.also {
                cache.setTiledImage(key, it)
            }
    }
}
