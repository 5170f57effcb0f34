package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.news.NewsArticle

enum class ArticleGrouping {
    INSIDE_CAROUSEL,
    INSIDE_COLLECTION,
    INSIDE_SMALL_GROUP,
    UNGROUPED,
}

/**
 * Where an article sits in the feed (self.articleInfo): its group (a run of articles of one
 * layout style and collection), its place in the group and its column.
 */
data class ArticleInfo(
    val article: NewsArticle,
    val groupIndex: Int,
    val collectionMemberCount: Int,
    val index: Int,
    val collectionIndex: Int,
    val isFirstInCollection: Boolean,
    val isLastInCollection: Boolean,
    val articleGrouping: ArticleGrouping,
    val column: Int,
) : EvaluationNamespace {
    val isInsideCarousel: Boolean get() = articleGrouping == ArticleGrouping.INSIDE_CAROUSEL
    val isInsideCollection: Boolean get() = articleGrouping == ArticleGrouping.INSIDE_COLLECTION
    val isInsideSmallGroup: Boolean get() = articleGrouping == ArticleGrouping.INSIDE_SMALL_GROUP

    /**
     * The first article of a group starts a new row.
     */
    val isFirstInGroup: Boolean get() = collectionIndex == 0

    override fun get(name: String): Any? = when (name) {
        "groupIndex" -> groupIndex
        "collectionMemberCount" -> collectionMemberCount
        "index" -> index
        "collectionIndex" -> collectionIndex
        "isFirstInCollection" -> isFirstInCollection
        "isLastInCollection" -> isLastInCollection
        "isInsideCarousel" -> isInsideCarousel
        "isInsideCollection" -> isInsideCollection
        "isInsideSmallGroup" -> isInsideSmallGroup
        "isFirstInGroup" -> isFirstInGroup
        "column" -> column
        "layoutStyle" -> article.layoutStyle
        else -> null
    }
}
