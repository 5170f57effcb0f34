/*
 * Opens a page's MDF, bitmap-store and text-store streams and hands them to MDFPageRenderer. The
 * renderer returns either one bitmap or a list of tiles at the requested pixel size. Thumbnails
 * instead come from decoding the page's AVIF thumbnail stream. A missing stream makes any method
 * return null.
 */
package fi.selbenix.editions.reader.editions.rendering

import android.graphics.Bitmap
import fi.selbenix.common.IntSize
import fi.selbenix.editions.reader.editions.EditionPageFilePaths
import fi.selbenix.editions.reader.rendering.MDFPageRenderer
import fi.selbenix.editions.reader.rendering.TiledBitmap
import fi.selbenix.editions.reader.util.avifDecodeSampledBitmapFromStream

internal class EditionsReaderImageRenderer {
    /**
     * Passed both as the renderer's tileStepping and as TiledBitmap's tile argument, so one change
     * affects both.
     */
    val tileSize = 8

    fun renderImage(pageImagePaths: EditionPageFilePaths, pixelSize: IntSize, displayDpiScale: Float): Bitmap? {
        pageImagePaths.apply {
            val mdfStream = mdfStream()
            val bitmapStoreStream = bitmapStoreStream()
            val textStoreStream = textStoreStream()
            // If any stream is missing, the ones that did open are closed before returning null.
            // Once all three are open, they go to the renderer and are not closed here.
            if (mdfStream == null || bitmapStoreStream == null || textStoreStream == null) {
                mdfStream?.close()
                bitmapStoreStream?.close()
                textStoreStream?.close()
                return null
            }
            // fullResLookup is true for displayDpiScale of 2 or more. For example, 2.0 or 3.0
            // enables it and 1.5 does not.
            return MDFPageRenderer.renderPage(
                inputMDFInputStream = mdfStream,
                inputBitmapStoreInputStream = bitmapStoreStream,
                textStoreInputStream = textStoreStream,
                assetsPath = fileSource.issueContentsDir.absolutePath,
                imageWidth = pixelSize.width,
                imageHeight = pixelSize.height,
                fullResLookup = displayDpiScale >= 2,
            )
        }
    }

    fun renderThumbnail(pageImagePaths: EditionPageFilePaths): Bitmap? {
        pageImagePaths.apply {
            val thumbnailStream = thumbnailStream() ?: return null
            // The requested size is fixed at 512 by 512, whatever the display scale.
            return avifDecodeSampledBitmapFromStream(
                filePath = thumbnailPath,
                inputStream = thumbnailStream,
                reqWidth = 512,
                reqHeight = 512,
            )
        }
    }

    fun renderTiledImage(pageImagePaths: EditionPageFilePaths, pixelSize: IntSize, displayDpiScale: Float): TiledBitmap? {
        pageImagePaths.apply {
            val mdfStream = mdfStream()
            val bitmapStoreStream = bitmapStoreStream()
            val textStoreStream = textStoreStream()
            if (mdfStream == null || bitmapStoreStream == null || textStoreStream == null) {
                mdfStream?.close()
                bitmapStoreStream?.close()
                textStoreStream?.close()
                return null
            }
            // A null result from the tiled render becomes null here.
            val bitmaps = MDFPageRenderer.renderTiledPage2(
                inputMDFInputStream = mdfStream,
                inputBitmapStoreInputStream = bitmapStoreStream,
                textStoreInputStream = textStoreStream,
                assetsPath = fileSource.issueContentsDir.absolutePath,
                imageWidth = pixelSize.width,
                imageHeight = pixelSize.height,
                fullResLookup = displayDpiScale >= 2,
                tileStepping = tileSize,
            ) ?: return null

            // Wraps the tiles with the full page pixel dimensions and the same tileSize.
            return TiledBitmap(bitmaps, pixelSize.width, pixelSize.height, tileSize)
        }
    }
}
