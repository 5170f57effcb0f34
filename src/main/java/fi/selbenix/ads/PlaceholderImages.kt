package fi.selbenix.ads

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import java.io.File

/**
 * The placeholder image an ad package may carry, shown where the ad is not ready yet:
 * `placeholder.png`, or `placeholder_landscape.png` for landscape when the package has one.
 */
object PlaceholderImages {
    @JvmStatic
    fun getPlaceholderImage(identifier: String, containerDir: File, landscape: Boolean): Bitmap? {
        val adDir = File(containerDir, identifier)
        val names = if (landscape) listOf("placeholder_landscape.png", "placeholder.png") else listOf("placeholder.png")
        val file = names.map { File(adDir, it) }.firstOrNull { it.exists() } ?: return null
        return BitmapFactory.decodeFile(file.absolutePath)
    }

    /**
     * The largest rect with the image's aspect ratio that fits in [destArea], centred in it.
     */
    @JvmStatic
    fun getRectForDrawingPlaceholderImage(placeholderImage: Bitmap, destArea: Rect): Rect =
        fitRect(placeholderImage.width, placeholderImage.height, destArea)

    internal fun fitRect(width: Int, height: Int, destArea: Rect): Rect {
        if (width <= 0 || height <= 0) return Rect(destArea)
        val scale = minOf(destArea.width().toFloat() / width, destArea.height().toFloat() / height)
        val w = (width * scale).toInt()
        val h = (height * scale).toInt()
        val left = destArea.left + (destArea.width() - w) / 2
        val top = destArea.top + (destArea.height() - h) / 2
        return Rect(left, top, left + w, top + h)
    }
}
