/*
 * Wraps an article, title or banner ad item in one sealed type, so callers can read its display
 * item, group start and carousel flags without checking which case they hold.
 */
package fi.selbenix.maggio.library.n3k

sealed class SizedItem {

    data class Article(val item: ArticleItem) : SizedItem()

    data class Title(val item: TitleItem) : SizedItem()

    data class BannerAd(val item: BannerAdItem) : SizedItem()

    val article: ArticleItem?
        get() = (this as? Article)?.item

    val displayItem: DisplayItem
        get() =
            when (this) {
                is Article -> item.displayItem
                is Title -> item.displayItem
                is BannerAd -> item.displayItem
            }

    /**
     * Only articles take this flag from their info; titles and banner ads always start a group.
     */
    val isFirstInGroup: Boolean
        get() =
            when (this) {
                is Article -> item.articleInfo.isFirstInGroup
                is Title -> true
                is BannerAd -> true
            }

    val isInsideCarousel: Boolean
        get() = (this as? Article)?.item?.articleInfo?.isInsideCarousel ?: false
}
