/*
 * Keeps the layout state of an edition reader: item rectangles, snapping points and zoom, a scroll
 * offset, and whether the view shows pages, a grid or a transition between them. Each gesture or
 * change, such as a pan, a zoom, a resize, a model update, a grid switch or a zoom reset, builds
 * new attributes with calculateAttributes or calculateGridAttributes and returns a new LayoutInfo
 * through copy instead of editing this one. Only offsetState is mutable, and every new instance
 * gets a fresh state object seeded with its offset. transition.state decides which branch a method
 * takes, and several methods return this unchanged while it is Running.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.compose.layouts.AppliedZoom
import fi.selbenix.editions.reader.editions.compose.layouts.calculateAttributes
import fi.selbenix.editions.reader.editions.compose.layouts.calculateGridAttributes
import java.util.UUID
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.min

/**
 * When attributes is not given, the constructor builds the pages layout from swiperSize, spacing
 * and model, so a plain construction always starts unzoomed.
 */
internal class LayoutInfo(
    offset: Offset = Offset.Zero,
    val swiperSize: IntSize,
    val toolbarHeight: Float,
    val spacing: Int = 16,
    private val model: EditionsReaderModel,
    val attributes: List<ItemLayoutAttributes> =
        calculateAttributes(
            swiperSize = swiperSize,
            spacing = spacing,
            model = model,
        ),
    val transition: LayoutTransition = LayoutTransition(),
    val columnCount: Int = 2,
) {
    /**
     * Flattened in attribute order, so one attribute can contribute several ids, for example both
     * pages of a spread.
     */
    val ids: List<UUID> = attributes.map { it.ids }.flatten().toList()

    /**
     * Scroll position of the viewport in content coordinates; the structural policy means
     * assigning an equal Offset does not count as a change for Compose.
     */
    val offsetState: MutableState<Offset> = mutableStateOf(offset, structuralEqualityPolicy())
    /**
     * Recomputed from the last attribute on every read, so it assumes the last item lies furthest
     * right and lowest.
     */
    private val contentSize: IntSize
        get() = contentSizeOf(attributes)

    val pageSize = model.pageSize
    val originalPageSize = model.originalPageSize
    val maxZoomFactor: Float = model.edition.maxZoomFactor

    /**
     * Reads contentSize again on each access, so it follows the current attributes list.
     */
    val maxOffset get() = maxOffsetFor(contentSize)

    /**
     * Overscroll allowance for grid pans, set to 20% of the viewport height; a 1000 px tall swiper
     * gives 200 px.
     */
    val maxGridBounceDistance = swiperSize.height * 0.2f
    val spreads: List<EditionsSpreadModel>
        get() = model.spreads

    /**
     * Gives each item a zIndex equal to minus its row distance from the row holding topIndex, so
     * that row draws on top at 0 and rows further away sink lower. Items marked skipFromGridLayout
     * take no grid slot. Example: columnCount 2, topIndex 5 and one skipped item before it give
     * topRow (5 - 1) / 2 = 2, and the item at index 0 gets zIndex -2.
     */
    fun sortZIndex(
        topIndex: Int,
        attributes: List<ItemLayoutAttributes>,
        columnCount: Int = this.columnCount
    ): List<ItemLayoutAttributes> {
        // An index that misses, such as -1 from indexOfFirst, falls back to stacking by list
        // index.
        if (topIndex < 0 || topIndex >= attributes.size) {
            return attributes.map { it.copy(zIndex = it.index.toFloat()) }
        }

        // Subtracts the skipped items before topIndex so the row is counted in grid slots, not
        // list positions.
        val topRow = (topIndex - attributes.subList(0, topIndex).count { it.skipFromGridLayout }) / columnCount
        // Counts the skipped items seen so far. A skipped item is counted before its own row is
        // computed, so it shares the row of the slot just before it.
        var offset = 0
        return attributes.mapIndexed { index, item ->
            if (item.skipFromGridLayout) {
                offset++
            }
            // Row distance is always zero or positive, so zIndex is never above zero.
            item.copy(zIndex = -abs(topRow - (index - offset) / columnCount).toFloat())
        }
    }

    /**
     * If no attribute holds the position's id, topIndex is -1 and the index-based fallback
     * applies.
     */
    fun sortZIndex(topPosition: Position, attributes: List<ItemLayoutAttributes>): List<ItemLayoutAttributes> {
        val topIndex = attributes
            .indexOfFirst { topPosition.modelItemId in it.ids }

        return sortZIndex(topIndex, attributes)
    }

    /**
     * Width runs to the right padding edge of the last item, and height is its bottom minus its
     * top and bottom padding; an empty list gives zero size.
     */
    private fun contentSizeOf(attributes: List<ItemLayoutAttributes>): IntSize {
        if (attributes.isEmpty()) return IntSize.Zero

        val lastItem = attributes.last()
        return IntSize(
            (lastItem.rect.right + lastItem.padding.right).toInt(),
            (lastItem.rect.bottom - lastItem.padding.bottom - lastItem.padding.top).toInt(),
        )
    }

    /**
     * The scroll range is the content size minus the viewport, plus spacing vertically, and is
     * clamped at zero. Content 3000 px wide in a 1000 px swiper allows x up to 2000, and narrower
     * content allows no scroll.
     */
    private fun maxOffsetFor(contentSize: IntSize): Offset = Offset(
        (contentSize.width.toFloat() - swiperSize.width)
            .coerceAtLeast(0f),
        (contentSize.height.toFloat() + spacing - swiperSize.height)
            .coerceAtLeast(0f)
    )

    /**
     * Returns the horizontal snapping point of the item holding the position and keeps the current
     * y. For two-page items the snapping point is picked by the id's index in ids, so
     * snappingPoints and ids must share their order. An unknown id leaves the current offset
     * unchanged.
     */
    private fun offsetForItem(attributes: List<ItemLayoutAttributes>, currentItem: Position): Offset {
        val attributesForCurrentItem = attributes.firstOrNull { currentItem.modelItemId in it.ids }

        if (attributesForCurrentItem != null) {
            return if (attributesForCurrentItem.snappingPoints.size == 2) {
                Offset(
                    attributesForCurrentItem.snappingPoints[attributesForCurrentItem.ids.indexOf(currentItem.modelItemId)],
                    offsetState.value.y
                )
            } else {
                Offset(attributesForCurrentItem.snappingPoints[0], offsetState.value.y)
            }
        } else return offsetState.value
    }

    /**
     * Same lookup as offsetForItem, but y is reset to 0 for a freshly built pages layout.
     */
    private fun stableOffsetForItem(attributes: List<ItemLayoutAttributes>, currentItem: Position): Offset {
        val attributesForCurrentItem = attributes.firstOrNull { currentItem.modelItemId in it.ids }

        if (attributesForCurrentItem != null) {
            return if (attributesForCurrentItem.snappingPoints.size == 2) {
                Offset(
                    attributesForCurrentItem.snappingPoints[attributesForCurrentItem.ids.indexOf(currentItem.modelItemId)],
                    0f
                )
            } else {
                Offset(attributesForCurrentItem.snappingPoints[0], 0f)
            }
        } else return offsetState.value

    }

    /**
     * Defaults repeat the current values, so a caller changes only what it names; attributes are
     * reused as given and not recalculated.
     */
    fun copy(
        offset: Offset = this.offsetState.value,
        swiperSize: IntSize = this.swiperSize,
        toolbarHeight: Float = this.toolbarHeight,
        spacing: Int = this.spacing,
        model: EditionsReaderModel = this.model,
        attributes: List<ItemLayoutAttributes> = this.attributes,
        transition: LayoutTransition = this.transition,
    ) = LayoutInfo(
        offset = offset,
        swiperSize = swiperSize,
        toolbarHeight = toolbarHeight,
        spacing = spacing,
        model = model,
        attributes = attributes,
        transition = transition,
    )

    /**
     * Builds the grid layout and scrolls it so the current item's center sits in the middle of the
     * area below the toolbar. Example: height 1000, toolbar 100 and item center y 1200 give 1200 -
     * 450 - 100 = 650, which is then clamped to the range from -toolbarHeight to the grid's max y.
     * The Grid state keeps this layout as sourceInfo.
     */
    fun layoutInfoGrid(
        currentItem: Position,
        size: IntSize = swiperSize,
    ): LayoutInfo {
        val gridAttributes = calculateGridAttributes(
            columnCount = columnCount,
            swiperSize = size,
            model = model,
        )

        // An item missing from the grid centers on y 0, which the clamp then keeps in range.
        val centerOfCurrentItem = gridAttributes
            .firstOrNull { currentItem.modelItemId in it.ids }
            ?.rect
            ?.center
            ?.y ?: 0f

        val layoutInfoAfterTransition = copy(
            offset = Offset(
                0f,
                (
                    centerOfCurrentItem -
                        (size.height.toFloat() - toolbarHeight) / 2 -
                        toolbarHeight
                    ).coerceIn(
                        -toolbarHeight,
                        maxOffsetFor(contentSizeOf(gridAttributes)).y
                    )
            ),
            swiperSize = size,
            attributes = sortZIndex(
                topIndex = gridAttributes.indexOfFirst { currentItem.modelItemId in it.ids },
                attributes = gridAttributes,
            ),
            transition = LayoutTransition(
                progress = 0f,
                state = LayoutTransition.State.Grid,
                sourceInfo = this
            ),
        )
        return layoutInfoAfterTransition
    }

    /**
     * Steps a pinch-driven move from pages to grid. It builds the grid target, offsets it so the
     * current item's grid center lands under the centroid, then passes 1 - progress to
     * interpolateLayoutInfo with cubic easing between the source and that target. Example:
     * progress 1 and zoom 0.8 give progress 0.8 and a fraction of 0.2.
     */
    fun layoutInfoWithGridTransition(
        currentItem: Position,
        zoom: Float,
        centroid: Offset,
        pan: Offset
    ): LayoutInfo {
        // var because the interpolated attributes replace it before the zIndex sort.
        var gridAttributes = calculateGridAttributes(
            columnCount = columnCount,
            swiperSize = swiperSize,
            model = model,
        )
        val layoutInfoAfterTransition = copy(
            offset = Offset(0f, 0f),
            swiperSize = swiperSize,
            attributes = gridAttributes,
            transition = LayoutTransition(
                progress = 1f,
                state = LayoutTransition.State.Running,
                sourceInfo = this
            ),
        )
        val centerOfCurrentItem: Offset = layoutInfoAfterTransition.attributes
            .firstOrNull { currentItem.modelItemId in it.ids }
            ?.rect
            ?.center
            ?: Offset.Zero

        // From offset zero this becomes center minus centroid, so the item's grid center lines up
        // with the pinch point in the viewport.
        val offsetAbsoluteItemLocationInPagesMode =
            layoutInfoAfterTransition.copy(offset = layoutInfoAfterTransition.offsetState.value - centroid + centerOfCurrentItem)
        // The first step stores this as sourceInfo and later steps reuse it, so each step
        // interpolates from the same starting layout instead of from the last frame.
        val sourceInfo = transition.sourceInfo ?: this
        // The stored progress is multiplied by each zoom and capped at 1; zoom below 1 moves the
        // fraction 1 - progress toward the grid.
        val progress = min(1f, transition.progress * zoom)
        val layoutInfo = interpolateLayoutInfo(
            sourceInfo,
            offsetAbsoluteItemLocationInPagesMode,
            1 - progress,
            ::cubicEaseOutInterpolation
        )

        gridAttributes = layoutInfo.attributes

        // pan is added after interpolation so finger movement shifts the blended layout directly.
        val layoutInfoWithGridTransition = layoutInfo.copy(
            offset = layoutInfo.offsetState.value + pan,
            attributes = sortZIndex(
                topIndex = gridAttributes.indexOfFirst { currentItem.modelItemId in it.ids },
                attributes = gridAttributes,
            ),
            transition = LayoutTransition(
                progress = progress,
                state = LayoutTransition.State.Running,
                sourceInfo = sourceInfo
            ),
        )
        return layoutInfoWithGridTransition
    }

    /**
     * Sets an absolute offset. In Pages, x is clamped to the scroll range. Vertical movement of a
     * zoomed page moves that page's rect instead of the offset, because the offset's y is kept. In
     * Grid, only y is replaced. Running ignores the call.
     */
    fun layoutInfoWithOffset(offset: Offset): LayoutInfo = when (transition.state) {
        LayoutTransition.State.Pages -> {
            val newHorizontalPos = offset.x.coerceIn(0f, maxOffset.x)
            // At most one page is expected to be zoomed; indexOfFirst takes the first one with
            // zoom above 1.
            val pageWithZoomIndex = attributes
                .indexOfFirst { it.zoom > 1f }

            if (pageWithZoomIndex == -1) {
                copy(
                    offset = Offset(newHorizontalPos, offsetState.value.y),
                )
            } else {
                val pageWithZoom = attributes[pageWithZoomIndex]
                // A larger y offset moves the page up. Example: a 1600 px page in a 1000 px
                // viewport with top 0 and offset.y 300 gets top -300, within [-600, 0].
                val offsetDistance = -offset.y
                val offsetY = if (swiperSize.height > pageWithZoom.rect.height) {
                    // Center small page vertically.
                    (swiperSize.height - pageWithZoom.rect.height) / 2
                } else {
                    val minOffsetY = (swiperSize.height - pageWithZoom.rect.height).toFloat()
                    (pageWithZoom.rect.top + offsetDistance).coerceIn(minOffsetY, 0f)
                }

                // floor keeps the page on whole pixels.
                val movedPage = pageWithZoom.moveTo(
                    newTopLeft = Offset(pageWithZoom.rect.left, floor(offsetY))
                )
                val newAttributes = attributes.toMutableList()
                newAttributes[pageWithZoomIndex] = movedPage
                copy(
                    offset = Offset(newHorizontalPos, offsetState.value.y),
                    attributes = newAttributes
                )
            }
        }
        LayoutTransition.State.Grid -> {
            val newOffset = offsetState.value.copy(offsetState.value.x, offset.y)
            copy(offset = newOffset)
        }
        LayoutTransition.State.Running -> this
    }

    /**
     * Applies a drag delta. In Pages, x moves opposite to the finger and is clamped. A zoomed page
     * taller than the viewport moves its top by delta.y, clamped so its edges cannot come inside
     * the viewport. In Grid, the scroll is damped by how far the proposed position passes the
     * range. Running ignores the call.
     */
    fun layoutInfoWithPan(delta: Offset): LayoutInfo {
        return when (transition.state) {
            LayoutTransition.State.Pages -> {
                val newHorizontalPos = (offsetState.value.x - delta.x).coerceIn(0f, maxOffset.x)
                val pageWithZoomIndex = attributes
                    .indexOfFirst { it.zoom > 1f }
                if (pageWithZoomIndex == -1) {
                    return copy(offset = Offset(newHorizontalPos, offsetState.value.y))
                }

                val pageWithZoom = attributes[pageWithZoomIndex]
                // A zoomed page that fits vertically does not move up or down.
                if (pageWithZoom.rect.height <= swiperSize.height) {
                    return copy(offset = Offset(newHorizontalPos, offsetState.value.y))
                }

                val newVerticalPos = (pageWithZoom.rect.top + delta.y).coerceIn(
                    swiperSize.height - pageWithZoom.rect.height.toFloat(),
                    0f
                )
                val movedPage = pageWithZoom.moveTo(
                    newTopLeft = Offset(pageWithZoom.rect.left, newVerticalPos)
                )
                val newAttributes = attributes.toMutableList()
                newAttributes[pageWithZoomIndex] = movedPage
                copy(
                    offset = Offset(newHorizontalPos, offsetState.value.y),
                    attributes = newAttributes
                )
            }
            LayoutTransition.State.Grid -> {
                val nonConstrainedOffsetForGridScroll = offsetState.value.y - delta.y
                val constrainedOffsetForGridScroll = nonConstrainedOffsetForGridScroll
                    .coerceIn(-toolbarHeight, maxOffset.y)
                // Overshoot is zero inside [-toolbarHeight, maxOffset.y], so normal scrolling
                // applies delta fully.
                val overShoot = abs(nonConstrainedOffsetForGridScroll - constrainedOffsetForGridScroll)
                // Example: with a 200 px bounce distance, a 50 px drag past maxOffset.y gives
                // overshoot 50, so only 50 × 0.75 = 37.5 px is applied.
                val dampenOffset = delta.y * (1 - overShoot / maxGridBounceDistance)
                val newOffset = offsetState.value.copy(
                    offsetState.value.x,
                    offsetState.value.y - dampenOffset
                )
                copy(offset = newOffset)
            }
            LayoutTransition.State.Running -> this
        }
    }

    /**
     * Applies a step of a pinch as a relative factor, multiplying the page's current zoom. The
     * touched point's position inside the page is scaled, and the page top and horizontal offset
     * move by the growth so the point stays under the fingers, with pan added. Example: point
     * (200, 300) at zoom 1.5 moves to (300, 450), so the top shifts up by 150. If no page holds
     * the point, nothing changes.
     */
    fun layoutInfoWithZoom(centroid: Offset, zoom: Float, pan: Offset): LayoutInfo {
        // Find the page that is under the center point.
        val centerPoint = offsetState.value + centroid
        // centroid is relative to the viewport, so the offset is added to hit-test in content
        // coordinates.
        val pageUnderCenterIndex = attributes.indexOfFirst { it.rect.contains(centerPoint) }
        if (pageUnderCenterIndex == -1) return this

        val pageUnderCenter = attributes[pageUnderCenterIndex]
        val pageCenterPoint = Offset(
            centerPoint.x - pageUnderCenter.rect.left,
            centerPoint.y - pageUnderCenter.rect.top
        )
        val pageCenterPointZoomed = Offset(pageCenterPoint.x * zoom, pageCenterPoint.y * zoom)
        val centerPageCenterPointDelta = pageCenterPointZoomed - pageCenterPoint
        val newZoom = pageUnderCenter.zoom * zoom
        val newYOffset = pageUnderCenter.rect.top - centerPageCenterPointDelta.y + pan.y

        val pageZoomCalculationData = AppliedZoom(
            pageIndex = pageUnderCenterIndex,
            value = newZoom,
            // Rounded down to whole pixels.
            y = floor(newYOffset),
        )

        // Rebuilds every item with the zoom and top applied to one page, since zooming one page
        // can move its neighbours.
        val futureAttributes = calculateAttributes(
            swiperSize = swiperSize,
            spacing = spacing,
            model = model,
            applyZoom = pageZoomCalculationData,
        )

        // When the zoomed page still has left padding, the change in that padding is also
        // subtracted so the page's new arrangement does not drift sideways.
        val newLeftAdjustedForPageArrangement = futureAttributes[pageUnderCenterIndex].padding.left.let { futureItemPadding ->
            if (futureItemPadding > 0f) {
                centerPageCenterPointDelta.x - (pageUnderCenter.padding.left - futureItemPadding) + offsetState.value.x
            } else centerPageCenterPointDelta.x + offsetState.value.x
        }

        return copy(
            offset = Offset(
                newLeftAdjustedForPageArrangement - pan.x,
                offsetState.value.y
            ),
            attributes = futureAttributes,
        )
    }

    /**
     * Sets an absolute zoom for the page under the centroid, as zoomFactor = zoom / current zoom.
     * It also adds the distance from the touched point to the viewport center, which moves that
     * point toward the middle of the screen. The result is clamped so the page edges stay outside
     * the viewport, and a page that fits is centered.
     */
    fun layoutInfoWithZoomStable(centroid: Offset, zoom: Float): LayoutInfo {
        val centerPoint = offsetState.value + centroid
        val pageUnderCenterIndex = attributes.indexOfFirst { it.rect.contains(centerPoint) }
        if (pageUnderCenterIndex == -1) return this

        val pageUnderCenter = attributes[pageUnderCenterIndex]
        val zoomFactor = zoom / pageUnderCenter.zoom

        val pageCenterPoint = Offset(
            centerPoint.x - pageUnderCenter.rect.left,
            centerPoint.y - pageUnderCenter.rect.top
        )

        val pageCenterPointZoomed = Offset(
            pageCenterPoint.x * zoomFactor,
            pageCenterPoint.y * zoomFactor
        )
        val screenCenter = Offset(
            x = swiperSize.width / 2f,
            y = swiperSize.height / 2f,
        )
        val screenCenterAbsolute = offsetState.value + screenCenter
        val centerPageCenterPointDelta = pageCenterPointZoomed - pageCenterPoint
        val centerScreenDeltaAbsolute = screenCenterAbsolute - centerPoint
        // The height after zooming decides between centering and clamping before any attributes
        // are rebuilt.
        val pageHeight = pageUnderCenter.rect.height * zoomFactor

        val newYOffset =
            if (pageHeight < swiperSize.height) {
                // Do not allow page to move around if it's smaller than screen.
                (swiperSize.height - pageHeight) / 2f
            } else {
                val result = pageUnderCenter.rect.top - centerPageCenterPointDelta.y + centerScreenDeltaAbsolute.y
                // The distance between top of page and center point stays the same.
                (result).coerceIn(
                    // If the zoomed page is smaller than screen, snap to top.
                    minimumValue = ((swiperSize.height - pageHeight).coerceAtMost(0f)),
                    maximumValue = 0f
                )
            }

        val pageZoomCalculationData = AppliedZoom(
            pageIndex = pageUnderCenterIndex,
            value = zoom,
            // Rounded down to whole pixels.
            y = floor(newYOffset),
        )

        val futureAttributes = calculateAttributes(
            swiperSize = swiperSize,
            spacing = spacing,
            model = model,
            applyZoom = pageZoomCalculationData,
        )

        val newLeftAdjustedForPageArrangement = futureAttributes[pageUnderCenterIndex].padding.left.let { futureItemPadding ->
            centerPageCenterPointDelta.x - (pageUnderCenter.padding.left - futureItemPadding) + offsetState.value.x
        }

        // A page that fits the width snaps to its first snapping point. A wider page clamps x so
        // the viewport stays inside the page from its left edge to its right edge.
        val newXOffsetCanBeLargerThanThePage = if (futureAttributes[pageUnderCenterIndex].rect.width <= swiperSize.width) {
            futureAttributes[pageUnderCenterIndex].snappingPoints.firstOrNull() ?: offsetState.value.x
        } else {
            (newLeftAdjustedForPageArrangement - centerScreenDeltaAbsolute.x)
                .coerceIn(
                    minimumValue = futureAttributes[pageUnderCenterIndex].rect.left,
                    maximumValue = futureAttributes[pageUnderCenterIndex].rect.right - swiperSize.width
                )
        }

        return copy(
            offset = Offset(
                newXOffsetCanBeLargerThanThePage,
                offsetState.value.y
            ),
            attributes = futureAttributes,
        )
    }

    /**
     * Recomputes the layout for a new viewport size. If the zoomed page holds the current item,
     * zoom and top are kept, and x keeps the same distance from the item's snapping point as
     * before the resize. Otherwise the unzoomed layout snaps to the item.
     */
    fun layoutWithSize(size: IntSize, currentItem: Position): LayoutInfo {
        // if zoomed page on current screen, then add new attributes to the UI
        val pageWithZoom = attributes.firstOrNull { it.zoom > 1f }

        if (pageWithZoom != null && currentItem.modelItemId in pageWithZoom.ids) {
            val pageWithZoomIndex = attributes.indexOf(pageWithZoom)

            val calculateNewAttributes = calculateAttributes(
                swiperSize = size,
                spacing = spacing,
                model = model,
                applyZoom = AppliedZoom(
                    pageIndex = pageWithZoomIndex,
                    value = pageWithZoom.zoom,
                    y = pageWithZoom.rect.top,
                )
            )
            val offset = offsetForItem(calculateNewAttributes, currentItem)
            val currentPageSnapPoint = offsetForItem(attributes, currentItem)
            // How far the viewport sits from the old snapping point; subtracting it from the new
            // point keeps the visible part of the zoomed page.
            val currentVisiblePage = currentPageSnapPoint - offsetState.value
            return copy(
                offset =
                    Offset(
                        (offset - currentVisiblePage).x,
                        offset.y
                    ),
                swiperSize = size,
                attributes = calculateNewAttributes
            )
        } else {
            val calculateNewAttributes = calculateAttributes(
                swiperSize = size,
                spacing = spacing,
                model = model,
            )
            return copy(
                offset = offsetForItem(calculateNewAttributes, currentItem),
                swiperSize = size,
                attributes = calculateNewAttributes
            )
        }
    }

    /**
     * Applies a new model. Pages rebuilds the attributes and snaps to the current item. Grid
     * rebuilds the grid and keeps the offset. Running ignores the update.
     */
    fun layoutWithUpdateModel(
        model: EditionsReaderModel,
        currentItem: Position,
    ): LayoutInfo = when (transition.state) {
        LayoutTransition.State.Pages -> {
            val calculateNewAttributes = calculateAttributes(
                swiperSize = swiperSize,
                spacing = spacing,
                model = model,
            )
            val newOffset = offsetForItem(calculateNewAttributes, currentItem)

            copy(
                offset = newOffset,
                model = model,
                attributes = calculateNewAttributes,
            )
        }
        LayoutTransition.State.Grid -> {
            copy(
                model = model,
                attributes = calculateGridAttributes(
                    columnCount = columnCount,
                    swiperSize = swiperSize,
                    model = model,
                )
            )
        }
        LayoutTransition.State.Running -> this
    }

    /**
     * offset is relative to the viewport. The result is false only when an id of the hit item
     * belongs to a spread whose isZoomable is false; a miss or an id with no spread counts as
     * zoomable.
     */
    fun offsetIsInAZoomableItem(offset: Offset): Boolean {
        val offset = offsetState.value + offset
        val pageItem = attributes.firstOrNull { it.rect.contains(offset) }

        if (pageItem != null) {
            pageItem.ids.forEach {
                val spread = model.spreads.firstOrNull { spread -> it in spread.contentIds }
                if (spread != null && !spread.isZoomable) {
                    return false
                }
            }
            return true
        } else return true
    }

    /**
     * Rebuilds unzoomed attributes and pulls x back by the total width lost by every item whose
     * left edge lies before x. Example: one earlier item that shrinks from 2000 to 1000 px
     * including padding lowers x by 1000. It builds a new LayoutInfo instead of using copy, so
     * transition returns to its default.
     */
    fun resetZoom(): LayoutInfo {
        val x = offsetState.value.x

        val recreateAttributes = calculateAttributes(
            swiperSize = swiperSize,
            spacing = spacing,
            model = model
        )
        val widthDifferenceBeforeX = attributes
            .withIndex()
            .filter { it.value.rect.left < x }
            .fold(0f) { acc, (index, item) ->
                val zoomedWidthBefore = item.rect.width + item.padding.width
                // Indexes the recreated list with the old indices, so both lists must have the
                // same item order and count.
                val resetZoomWidthBefore = recreateAttributes[index].rect.width + recreateAttributes[index].padding.width
                acc + (zoomedWidthBefore - resetZoomWidthBefore)
            }

        val offset = offsetState.value.copy(x = x - widthDifferenceBeforeX)

        return LayoutInfo(
            offset = offset,
            swiperSize = swiperSize,
            toolbarHeight = toolbarHeight,
            spacing = spacing,
            model = model,
            attributes = recreateAttributes,
        )
    }

    /**
     * at is compared directly with the rects, so it must be in content coordinates. This returns
     * null when no page holds at; otherwise it snaps to the rebuilt page.
     */
    fun resetZoom(at: Offset): LayoutInfo? {
        val pageIndex = attributes.indexOfFirst { it.rect.contains(at) }

        if (pageIndex == -1) {
            return null
        }

        val item = attributes[pageIndex]
        val rightSide = if (item.snappingPoints.size == 2) {
            // Points in the right half of a two-page item pick the second snapping point. Example:
            // left 1000 and width 800 put the split at 1400, so x 1500 is on the right.
            !(at.x < (item.rect.left + item.rect.width / 2))
        } else {
            false
        }
        val newAttributes = calculateAttributes(
            swiperSize = swiperSize,
            spacing = spacing,
            model = model,
        )

        val newAttributesForThePage = newAttributes[pageIndex]

        val newOffset = if (newAttributesForThePage.snappingPoints.size == 2) {
            newAttributesForThePage.snappingPoints[if (rightSide) 1 else 0]
        } else {
            newAttributesForThePage.snappingPoints[0]
        }

        return copy(
            offset = Offset(
                newOffset,
                offsetState.value.y
            ),
            attributes = newAttributes
        )
    }

    /**
     * Rebuilds a plain pages layout, sorts zIndex around the position's item, and places the
     * offset on its snapping point with y 0. The transition is Pages with progress 1 and no
     * sourceInfo, so a later pinch toward the grid starts from full progress.
     */
    fun stableLayoutInfo(position: Position): LayoutInfo {
        val calculateNewAttributes = calculateAttributes(
            swiperSize = swiperSize,
            spacing = spacing,
            model = model,
        )
        val sortZIndex = sortZIndex(
            topIndex = calculateNewAttributes.indexOfFirst { position.modelItemId in it.ids },
            attributes = calculateNewAttributes,
        )
        return copy(
            offset = stableOffsetForItem(sortZIndex, position),
            attributes = sortZIndex,
            transition = LayoutTransition(
                progress = 1f,
                state = LayoutTransition.State.Pages
            )
        )
    }
}
