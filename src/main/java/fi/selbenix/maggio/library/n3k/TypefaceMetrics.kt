package fi.selbenix.maggio.library.n3k

import android.graphics.Paint
import java.util.concurrent.ConcurrentHashMap

/**
 * Font metrics of a typeface at a size (in points), cached per descriptor.
 */
class TypefaceMetrics {
    private val cache = ConcurrentHashMap<FontDescriptor, Paint.FontMetrics>()

    fun metricsForFontDescriptor(fontDescriptor: FontDescriptor): Paint.FontMetrics =
        cache.getOrPut(fontDescriptor) {
            Paint().apply {
                typeface = fontDescriptor.typeface
                textSize = fontDescriptor.size.toFloat()
            }.fontMetrics
        }
}
