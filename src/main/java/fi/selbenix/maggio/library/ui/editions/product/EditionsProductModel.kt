package fi.selbenix.maggio.library.ui.editions.product

import android.content.Context
import android.util.DisplayMetrics
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext
import kotlinx.coroutines.flow.SharedFlow

/** A month (or a whole year when [month] is null) of a product's editions. */
data class EditionsSection(val title: String, val editions: List<Edition>, val year: Int, val month: Int?)

data class EditionsProductModel(val latestEdition: Edition, val sections: List<EditionsSection>)

/** New: the screen is built again; Update: only sections got their editions. */
sealed class EditionsProductModelUpdate {
    abstract val model: EditionsProductModel?

    data class New(override val model: EditionsProductModel?) : EditionsProductModelUpdate()
    data class Update(override val model: EditionsProductModel) : EditionsProductModelUpdate()
}

interface EditionTapSource {
    val editionTappedFlow: SharedFlow<Edition>
}

enum class EditionsProductFragmentViewType { LATEST_EDITION, HEADER, EDITION }

enum class Orientation { UNKNOWN, LANDSCAPE, PORTRAIT }

class DownloadReadButtonTitleProvider(
    private val localeContext: LocaleContext,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
) {
    fun buttonTitleForProduct(edition: Edition): CharSequence = localeContext.getString(
        if (downloadedEditionsProvider.isEditionDownloaded(edition.id)) R.string.ui_edition_read_button else R.string.ui_edition_download_button
    )
}

/** Columns of about 160 dp, at least two. */
private fun columnsFor(context: Context, columnWidthDp: Int): Int {
    val metrics: DisplayMetrics = context.resources.displayMetrics
    return (metrics.widthPixels / metrics.density / columnWidthDp).toInt().coerceAtLeast(2)
}

class EditionsGridLayoutManager(context: Context) : GridLayoutManager(context, columnsFor(context, 160))

/** The springboard's grid: wider cells when it has few products. */
class SpringboardGridLayoutManager(context: Context, springboardConfig: SpringboardConfig) :
    GridLayoutManager(context, columnsFor(context, 160).coerceAtMost(springboardConfig.productTags.size.coerceAtLeast(2)))

/** Scrolls so that the item at [position] comes to the top. */
fun RecyclerView.smoothSnapToPosition(position: Int) {
    val scroller = object : LinearSmoothScroller(context) {
        override fun getVerticalSnapPreference(): Int = SNAP_TO_START
        override fun getHorizontalSnapPreference(): Int = SNAP_TO_START
    }
    scroller.targetPosition = position
    layoutManager?.startSmoothScroll(scroller)
}
