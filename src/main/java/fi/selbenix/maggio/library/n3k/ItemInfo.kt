/*
 * Defines a closed set of item kinds, each wrapping its matching info value.
 */
package fi.selbenix.maggio.library.n3k

public sealed class ItemInfo {
    public data class Article(val info: ArticleInfo) : ItemInfo()
    public data class BannerAd(val info: BannerAdInfo) : ItemInfo()
    public data class Title(val info: TitleInfo) : ItemInfo()
}
