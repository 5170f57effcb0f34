/*
 * Describes one native page: a named image with an IntSize, a collection of link layers with URLs,
 * and an optional scroll button name. Each link layer is either image-based (LinkImage) or
 * DoubleRect-based (LinkRect).
 */
package fi.selbenix.ads

import fi.selbenix.common.IntSize

data class NativePageConfig(
    val image: Image,
    val links: Collection<LinkLayer>,
    val animatedScrollButtonName: String?,
) {
    data class Image(
        val name: String,
        val size: IntSize,
    )

    /**
     * Sealed, so every implementation must sit in this module and package; a caller can switch on
     * Image versus Rect.
     */
    sealed interface LinkLayer {
        val url: String

        sealed interface Image : LinkLayer {
            val imageName: String
        }

        sealed interface Rect : LinkLayer {
            val rect: DoubleRect
        }
    }

    data class LinkImage(
        override val url: String,
        override val imageName: String,
    ) : LinkLayer.Image

    data class LinkRect(
        override val url: String,
        override val rect: DoubleRect,
    ) : LinkLayer.Rect
}
