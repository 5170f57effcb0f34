/*
 * Pairs a banner ad item with its positioned layout item.
 */
package fi.selbenix.maggio.library.n3k

data class PositionedBannerAd(
    val bannerAdItem: BannerAdItem,
    val positionedItem: PositionedItem
)
