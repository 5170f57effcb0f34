package fi.selbenix.common.appconfig.n3k

/**
 * Holds child layout nodes in the order they appear in the JSON array.
 */
data class ContainerContentNode(
    val content: List<LayoutNode>,
)
