/*
 * Bundles a section's articles, its title and an optional content file path into a Parcelable for
 * passing between Android components.
 */
package fi.selbenix.maggio.library.news

import kotlinx.parcelize.parcelableCreator
import android.os.Parcel
import android.os.Parcelable

data class ArticleSwiperContent(
    val articles: List<NewsArticle>,
    val sectionTitle: String,
    var contentFilePath: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The count is written first so createFromParcel knows how many articles to read back
        // before the title and path.
        parcel.writeInt(articles.size)
        articles.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeString(sectionTitle)
        parcel.writeString(contentFilePath)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ArticleSwiperContent> {
        override fun createFromParcel(parcel: Parcel): ArticleSwiperContent {
            return ArticleSwiperContent(
                mutableListOf<NewsArticle>().apply {
                    repeat(parcel.readInt()) {
                        add(parcelableCreator<NewsArticle>().createFromParcel(parcel))
                    }
                },
                parcel.readString()!!,
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<ArticleSwiperContent?> {
            return arrayOfNulls(size)
        }
    }
}
