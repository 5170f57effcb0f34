/*
 * Exposes a title's fields to expression evaluation by name. The type enum is mapped to a fixed
 * lower-camel string, and unknown names yield null.
 */
package fi.selbenix.maggio.library.n3k

data class TitleInfo(
    val title: String,
    val subtitle: String?,
    val brandImage: String?,
    val type: TitleType,
    val articleInfo: ArticleInfo,
) : EvaluationNamespace {
    /**
     * Subtitle and brandImage may also return null, so null alone does not show whether a name is
     * unknown.
     */
    override fun get(name: String): Any? {
        return when (name) {
            "title" -> title
            "subtitle" -> subtitle
            "brandImage" -> brandImage
            "type" -> when (type) {
                TitleType.CAROUSEL -> "carousel"
                TitleType.COLLECTION -> "collection"
                TitleType.SMALL_LIST_GROUP -> "smallListGroup"
            }
            "articleInfo" -> articleInfo
            else -> null
        }
    }
}
