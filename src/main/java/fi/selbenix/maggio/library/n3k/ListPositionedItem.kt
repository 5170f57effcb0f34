/*
 * Puts the four kinds of positioned list entries in one sealed type, so a list can mix them and
 * still reach each entry's shared PositionedItem.
 */
package fi.selbenix.maggio.library.n3k

sealed class ListPositionedItem {
    data class EmptyVerticalSpace(val emptyVerticalSpace: PositionedEmptyVerticalSpace) : ListPositionedItem()
    data class BannerAd(val bannerAd: PositionedBannerAd) : ListPositionedItem()
    data class SectionTitle(val title: PositionedSectionTitle) : ListPositionedItem()
    data class Article(val positionedArticle: PositionedArticle) : ListPositionedItem()

    /**
     * The when lists every subclass, so a new subclass must be added here.
     */
    val positionedItem: PositionedItem get() {
        return when (this) {
            is EmptyVerticalSpace -> emptyVerticalSpace.positionedItem
            is BannerAd -> bannerAd.positionedItem
            is SectionTitle -> title.positionedItem
            is Article -> positionedArticle.positionedItem
        }
    }

    /**
     * Null for every entry that is not an Article.
     */
    val article: PositionedArticle? get() {
        return if (this is Article) {
            positionedArticle
        } else {
            null
        }
    }
}
