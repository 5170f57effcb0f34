package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The products of a latest-editions tab: the main ones, supplements ([flyerProductTags]) and
 * supplements shown only on their publishing day ([additionalProductTags]); days are counted in
 * [publishDateTimezone] (the device's when null).
 */
@Parcelize
data class LatestEditionsFragmentConfig(
    val productTags: List<String>,
    val flyerProductTags: List<String>?,
    val additionalProductTags: List<String>?,
    val publishDateTimezone: String?,
) : Parcelable

enum class LatestEditionsViewLayoutMode { FILL_WIDTH, REDUCED_HEIGHT, FILL_WIDTH_EXTRA_HEIGHT, LESS_REDUCED_HEIGHT }
