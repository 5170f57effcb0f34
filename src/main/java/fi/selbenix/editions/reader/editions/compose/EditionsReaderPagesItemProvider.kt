/*
 * Supplies the reader's lazy layout with one composable per spread, reading zoom, swiper size and
 * transition from the shared pages state. Item builds a SpreadInteractor for the spread and then
 * picks the composable by the spread's subtype. Keys are spread ids, and getKey and getIndex
 * translate between ids and positions so items keep their identity in the layout.
 * getItemsIndexesInRange uses the same layout attributes to find which items overlap a given
 * rectangle.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.layout.LazyLayoutItemProvider
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect

import fi.selbenix.editions.reader.bookmarks.BookmarksGateway
import fi.selbenix.editions.reader.editions.EditionsLink
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.LegacyEdition
import fi.selbenix.editions.reader.editions.analytics.AnalyticsCollector

@OptIn(ExperimentalFoundationApi::class)
internal class EditionsReaderPagesItemProvider(
    private val state: EditionsReaderPagesState,
    private val analyticsCollector: AnalyticsCollector,
    private val onLinkClicked: (EditionsLink) -> Unit,
    private val touchConnection: TouchConnection,
    private val edition: LegacyEdition,
    private val bookmarksGateway: BookmarksGateway?,
) : LazyLayoutItemProvider {

    /**
     * Read once when the provider is constructed, so a later change to state.numItems is not seen
     * until a new provider is created.
     */
    override val itemCount: Int = state.numItems

    @Composable
    override fun Item(index: Int, key: Any) {
        val zoom = state.layoutInfo.value.attributes[index].zoom
        val swiperSize = state.layoutInfo.value.swiperSize
        val transition = state.layoutInfo.value.transition
        val spread = state.spreads[index]
        // A spread counts as selected when the current position's model item id is one of its
        // content ids, so for a two-page spread either page's id selects it.
        val selected = spread.contentIds.contains(state.currentPosition.modelItemId)
        val interactor = SpreadInteractor(
            bookmarksGateway = bookmarksGateway,
            didStartFillingCrossword = analyticsCollector.didStartFillingCrossword,
            edition = edition,
            imageProvider = state.imageProvider,
            isSelected = selected,
            onLinkClicked = onLinkClicked,
            transition = transition,
            windowSize = swiperSize,
            zoom = zoom,
        )
        // Ad spreads get no interactor, only the container size, touch connection and transition.
        // Every other subtype receives the interactor built above.
        when (spread) {
            is EditionsSpreadModel.Ad ->
                AdSpread(
                    adSpread = spread,
                    containerSize = swiperSize,
                    touchConnection = touchConnection,
                    transition = transition,
                )
            is EditionsSpreadModel.Back ->
                BackSpread(
                    back = spread,
                    spreadInteractor = interactor,
                )
            is EditionsSpreadModel.Cover ->
                CoverSpread(
                    cover = spread,
                    spreadInteractor = interactor,
                )
            is EditionsSpreadModel.Spread ->
                SpreadItem(
                    spread = spread,
                    spreadInteractor = interactor,
                )
        }
    }

    /**
     * Using the runtime class as the content type lets the layout reuse compositions only between
     * spreads of the same kind.
     */
    override fun getContentType(index: Int): Any = state.spreads[index]::class.java

    /**
     * This is a linear scan by id that returns -1 when no spread has the key.
     */
    override fun getIndex(key: Any): Int = state.spreads.indexOfFirst { it.id == key }

    override fun getKey(index: Int): Any = state.spreads[index].id

    @ExperimentalFoundationApi
    fun getItemsIndexesInRange(rect: Rect): List<Int> {
        val itemIndices = mutableListOf<Int>()
        state.layoutInfo.value.attributes.forEachIndexed { index, itemInfo ->
            // Checks if any part of the item is in view.
            if (itemInfo.rect.intersects(rect)) {
                itemIndices += index
            }
        }
        return itemIndices
    }
}
