package fi.selbenix.maggio.library.news

import android.os.Parcelable

/**
 * An item of a news feed: an article, or a banner ad ("ad" layout).
 */
abstract class NewsItem : Parcelable {
    enum class NewsItemType { ARTICLE, AD }

    abstract val itemType: NewsItemType
}
