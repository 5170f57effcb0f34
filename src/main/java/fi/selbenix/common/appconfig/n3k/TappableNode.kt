package fi.selbenix.common.appconfig.n3k

/**
 * A node that can be tapped: each target evaluates to a URL or anchor string, an article, or an
 * action.
 */
interface TappableNode {
    val tapTarget: ExpressionTreeNode?
    val tapTargets: List<ExpressionTreeNode>?
}
