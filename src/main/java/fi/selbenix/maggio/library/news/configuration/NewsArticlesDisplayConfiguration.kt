/*
 * Holds the look-and-behaviour settings for the article browser: colours, counter visibility,
 * close mode, zoom and system text-size handling. These settings can pass between Android
 * components as a Parcel. writeToParcel writes the fields in one fixed order, and
 * Creator.createFromParcel reads them back in exactly that order. Any field that is added or
 * reordered must change in both places.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.model.ArticleCloseMode
import java.util.Locale

data class NewsArticlesDisplayConfiguration(val articleBrowserBackgroundColor: ColorGroup,
                                            val articleBrowserTintColor: ColorGroup, val articleBrowserForegroundColor: ColorGroup, val articleBrowserDividerColor: ColorGroup, val showArticleCounter: Boolean, val paymeterBackgroundColor: ColorGroup, val paymeterTextColor: ColorGroup, val articleCloseModeRawValue: String, val allowWebViewUserZoom: Boolean, val ignoreSystemTextSize: Boolean) : Parcelable {

    /**
     * Parsed again on every access by upper-casing the raw string with Locale.ROOT, which keeps
     * the case mapping independent of the device locale, and then looking up the enum constant. A
     * raw value that matches no constant makes valueOf throw IllegalArgumentException.
     */
    val articleCloseMode: ArticleCloseMode
        get() = ArticleCloseMode.valueOf(articleCloseModeRawValue.uppercase(Locale.ROOT))

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(articleBrowserBackgroundColor, flags)
        dest.writeParcelable(articleBrowserTintColor, flags)
        dest.writeParcelable(articleBrowserForegroundColor, flags)
        dest.writeParcelable(articleBrowserDividerColor, flags)
        // Booleans travel as ints, 1 or 0. The reader treats any nonzero value as true.
        dest.writeInt(if (showArticleCounter) 1 else 0)
        dest.writeParcelable(paymeterBackgroundColor, flags)
        dest.writeParcelable(paymeterTextColor, flags)
        dest.writeString(articleCloseModeRawValue)
        dest.writeInt(if (allowWebViewUserZoom) 1 else 0)
        dest.writeInt(if (ignoreSystemTextSize) 1 else 0)
    }

    class Creator : Parcelable.Creator<NewsArticlesDisplayConfiguration> {
        override fun createFromParcel(`in`: Parcel): NewsArticlesDisplayConfiguration {
            val classLoader = NewsArticlesDisplayConfiguration::class.java.classLoader
            // Each read passes this class's loader so the ColorGroup parcelables can be
            // instantiated. The !! assertions throw NullPointerException if a slot held null, so
            // every field must have been written non-null.
            return NewsArticlesDisplayConfiguration(`in`.readParcelable<ColorGroup>(classLoader)!!,
                    `in`.readParcelable<ColorGroup>(classLoader)!!,
                    `in`.readParcelable<ColorGroup>(classLoader)!!,
                    `in`.readParcelable<ColorGroup>(classLoader)!!,
                    `in`.readInt() != 0,
                    `in`.readParcelable<ColorGroup>(classLoader)!!,
                    `in`.readParcelable<ColorGroup>(classLoader)!!,
                    `in`.readString()!!,
                    `in`.readInt() != 0,
                    `in`.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<NewsArticlesDisplayConfiguration?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewsArticlesDisplayConfiguration> = Creator()
    }
}
