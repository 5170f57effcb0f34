package fi.selbenix.editions.reader.editions

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A tappable area of a page, in points of the page's original (72 dpi) size. */
@Parcelize
data class EditionsLink(val left: Float, val top: Float, val width: Float, val height: Float, val url: String) : Parcelable
