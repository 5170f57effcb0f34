package fi.selbenix.editions.reader.editions

import androidx.compose.ui.unit.IntSize
import fi.selbenix.ads.SlotAdFlight
import java.io.File
import java.util.UUID

/** The edition as the reader knows it. */
data class LegacyEdition(
    val id: UUID,
    val title: String,
    val productTag: String?,
    val maxZoomFactor: Float,
)

sealed class EditionsAd {
    data class Static(val adId: String?, val containerPath: File, val slotAdFlight: SlotAdFlight?) : EditionsAd()
    data class Dynamic(val slotAdFlight: SlotAdFlight) : EditionsAd()
}

/**
 * One item of the swiper. [contentIds] are the ids of its pages (an ad has its own id).
 */
sealed class EditionsSpreadModel {
    abstract val id: UUID
    abstract val contentIds: List<UUID>
    abstract val noAdsAfter: Boolean
    open val isZoomable: Boolean get() = true
    val isAd: Boolean get() = this is Ad

    data class Cover(val page: Page) : EditionsSpreadModel() {
        override val id: UUID get() = page.id
        override val contentIds: List<UUID> get() = listOf(page.id)
        override val noAdsAfter: Boolean get() = page.noAdsAfter
    }

    data class Back(val page: Page) : EditionsSpreadModel() {
        override val id: UUID get() = page.id
        override val contentIds: List<UUID> get() = listOf(page.id)
        override val noAdsAfter: Boolean get() = true
    }

    data class Spread(val left: Page, val right: Page) : EditionsSpreadModel() {
        override val id: UUID get() = left.id
        override val contentIds: List<UUID> get() = listOf(left.id, right.id)
        override val noAdsAfter: Boolean get() = right.noAdsAfter
    }

    data class Ad(val ad: EditionsAd, override val id: UUID = UUID.randomUUID()) : EditionsSpreadModel() {
        override val contentIds: List<UUID> get() = listOf(id)
        override val noAdsAfter: Boolean get() = true
        override val isZoomable: Boolean get() = false
    }
}

/**
 * The pages of an edition laid out as spreads: the first page alone (cover), then pairs, and an
 * even last page alone (back). [pageSize] is the page size used for layout, [originalPageSize] the
 * printed size at 72 dpi.
 */
data class EditionsReaderModel(
    val edition: LegacyEdition,
    val spreads: List<EditionsSpreadModel>,
    val pageSize: IntSize,
    val originalPageSize: IntSize,
    val adSlotName: String? = null,
) {
    val contentIds: List<UUID> get() = spreads.flatMap { it.contentIds }

    val pages: List<Page> get() = spreads.flatMap {
        when (it) {
            is EditionsSpreadModel.Cover -> listOf(it.page)
            is EditionsSpreadModel.Back -> listOf(it.page)
            is EditionsSpreadModel.Spread -> listOf(it.left, it.right)
            is EditionsSpreadModel.Ad -> emptyList()
        }
    }

    companion object {
        fun spreadsOf(pages: List<Page>): List<EditionsSpreadModel> {
            if (pages.isEmpty()) return emptyList()
            val spreads = mutableListOf<EditionsSpreadModel>(EditionsSpreadModel.Cover(pages.first()))
            val rest = pages.drop(1)
            rest.chunked(2).forEach { pair ->
                spreads += if (pair.size == 2) EditionsSpreadModel.Spread(pair[0], pair[1]) else EditionsSpreadModel.Back(pair[0])
            }
            return spreads
        }
    }
}
