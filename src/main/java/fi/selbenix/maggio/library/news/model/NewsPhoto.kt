package fi.selbenix.maggio.library.news.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A photo of an article's photo gallery; built by NewsPhotoParser.
 */
@Parcelize
data class NewsPhoto(
    val url: String,
    val caption: String?,
    val localName: String?,
    val publisherUrl: String?,
    val requiredByHtml: Boolean,
    /** JSON text of the photo's analytics data. */
    val analyticsData: String?,
    val canScale: Boolean,
) : Parcelable {
    /** True when url is this photo's remote URL, publisher URL or local name. */
    fun matchesUrl(url: String): Boolean =
        url == this.url || url == publisherUrl || (localName != null && (url == localName || url.endsWith("/$localName")))
}
