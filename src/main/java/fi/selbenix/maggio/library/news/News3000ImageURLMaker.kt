package fi.selbenix.maggio.library.news

import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.n3k.DisplayItem
import java.net.URL
import kotlin.math.ceil

/**
 * The URL a list image is loaded from: the image scaled on the server to the item's size (in
 * points) at the screen's scale, centred on the image's centre point when it has one.
 */
class News3000ImageURLMaker {
    fun layoutUrl(image: DisplayItem.Image, screenScale: Int, mode: ScaledImageUrlProvider.ScaledImageMode): URL? {
        val url = (image.content as? DisplayItem.Image.ImageContent.URL)?.url ?: return null
        val size = IntSize(ceil(image.size.width).toInt(), ceil(image.size.height).toInt())
        if (size.width <= 0 || size.height <= 0) return url
        val center = image.metadata?.center
        return try {
            URL(ScaledImageUrlProvider.scaledImageUrl(url.toString(), size, screenScale, mode, center?.x?.toFloat(), center?.y?.toFloat()))
        } catch (e: Exception) {
            url
        }
    }
}
