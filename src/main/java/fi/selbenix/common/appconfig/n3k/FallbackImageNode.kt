package fi.selbenix.common.appconfig.n3k

/**
 * An image shown while a video can't play: url (a URL string) or image (an asset image), with an
 * optional blurhash.
 */
data class FallbackImageNode(
    val url: ExpressionTreeNode? = null,
    val image: ExpressionTreeNode? = null,
    val blurhash: ExpressionTreeNode? = null,
)
