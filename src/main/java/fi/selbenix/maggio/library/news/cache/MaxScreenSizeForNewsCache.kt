package fi.selbenix.maggio.library.news.cache

import android.content.Context
import fi.selbenix.common.IntSize

/**
 * The size, in pixels, images are fetched at for the offline cache: a square with the side of the
 * screen's longer edge, so an image fits in either orientation.
 */
fun Context.maxScreenSizeForNewsCache(): IntSize {
    val metrics = resources.displayMetrics
    val side = maxOf(metrics.widthPixels, metrics.heightPixels)
    return IntSize(side, side)
}
