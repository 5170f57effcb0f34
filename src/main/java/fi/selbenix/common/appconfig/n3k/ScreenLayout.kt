package fi.selbenix.common.appconfig.n3k

/**
 * The first screen layout whose conditional holds for self.view is used.
 */
data class ScreenLayout(
    val conditional: ExpressionTreeNode,
    val content: ScreenLayoutContentNode,
)
