package fi.selbenix.common.appconfig.n3k

/**
 * url evaluates to the video's URL string (a node without one is left out). Without a height the
 * size comes from aspectRatio (width / height), else 16:9.
 */
data class VideoNode(
    val url: ExpressionTreeNode? = null,
    val loop: ExpressionTreeNode? = null,
    val aspectRatio: ExpressionTreeNode? = null,
    val fallbackImages: List<DataNode>? = null,
)
