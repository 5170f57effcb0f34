package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.news.banner.NewsBannerAd

enum class TitleType {
    CAROUSEL,
    COLLECTION,
    SMALL_LIST_GROUP,
}

/**
 * A banner ad of the feed (self.titleInfo in banner layouts).
 */
data class BannerAdInfo(val bannerAd: NewsBannerAd) : EvaluationNamespace {
    override fun get(name: String): Any? = when (name) {
        "id" -> bannerAd.id
        "adProvider" -> bannerAd.adProvider
        else -> null
    }
}

data class ArticleItem(
    val articleInfo: ArticleInfo,
    val displayItem: DisplayItem,
    val sticky: Sticky? = null,
)

data class BannerAdItem(
    val bannerAdInfo: BannerAdInfo,
    val displayItem: DisplayItem,
)

/**
 * The space a sticky item keeps in the list.
 */
data class PositionedEmptyVerticalSpace(val positionedItem: PositionedItem)

/**
 * A placed node's frame in the coordinates of its whole item (positionedItem.articleFrame).
 */
data class ArticleRelativePositionedItem(
    val frame: LayoutRect,
    val firstBaseline: Double?,
    val lastBaseline: Double?,
) : EvaluationNamespace {
    override fun get(name: String): Any? = when (name) {
        "x", "minX" -> frame.x
        "y", "minY" -> frame.y
        "maxX" -> frame.maxX
        "maxY" -> frame.maxY
        "midX" -> frame.midX
        "midY" -> frame.midY
        "width" -> frame.width
        "height" -> frame.height
        "baseline", "firstBaseline" -> frame.y + (firstBaseline ?: frame.height)
        "lastBaseline" -> frame.y + (lastBaseline ?: frame.height)
        else -> null
    }
}

/**
 * Column geometry of a screen layout, in points.
 */
data class Columns(
    val width: Double,
    val separator: Double,
    val sides: Double,
)

/**
 * The feed section being laid out (self.section).
 */
data class FeedSectionInfo(
    val name: String?,
    val title: String? = null,
) : EvaluationNamespace {
    override fun get(name: String): Any? = when (name) {
        "name" -> this.name
        "title" -> title
        else -> null
    }
}

/**
 * Namespaces of optional SDKs, visible to expressions under sdk (e.g. sdk.blueConic).
 */
data class SDKIntegrations(
    val blueConic: SDKBlueConic? = null,
) : EvaluationNamespace {
    override fun get(name: String): Any? = when (name) {
        "blueConic" -> blueConic
        else -> null
    }
}

/**
 * Items laid into a column: row is null for a sticky item, which is placed apart from the rows.
 */
data class ColumnPositionedItem(
    val row: Int?,
    val column: Int,
    val item: SizedItem,
    val displayItem: DisplayItem,
    val sticky: Sticky?,
)
