/*
 * Turns the reader model's spreads into ItemLayoutAttributes, one per spread. Each spread type
 * gets a size and a padding within a swiper-sized slot. The padding either centres the item or
 * places a single page against the centre line. An optional AppliedZoom scales one item through
 * zoomForIndex. Each slot's start depends on the previous item's right edge, so zooming one item
 * shifts every item after it.
 */
package fi.selbenix.editions.reader.editions.compose.layouts

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.compose.ItemLayoutAttributes
import fi.selbenix.editions.reader.editions.compose.Padding
import fi.selbenix.editions.reader.editions.compose.fitIn
import kotlin.math.floor

/**
 * Lays out the spreads as one horizontal strip. Each item's x follows the previous item's right
 * edge, right padding and spacing. It returns an empty list while the swiper has no size.
 */
internal fun calculateAttributes(
    swiperSize: IntSize,
    spacing: Int,
    model: EditionsReaderModel,
    applyZoom: AppliedZoom? = null,
): List<ItemLayoutAttributes> {
    if (swiperSize.width == 0 || swiperSize.height == 0) {
        return emptyList()
    }

    val isPortrait = LayoutUtils.isPortrait(swiperSize)

    // Landscape shows two pages side by side, so a single page is fitted into half the width;
    // portrait fits it into the whole swiper, and every later size scales this fitted pageSize.
    val containerSize =
        if (!isPortrait) IntSize(swiperSize.width / 2, swiperSize.height) else swiperSize
    val pageSize = model.pageSize.fitIn(containerSize)

    val itemsCount = model.spreads.size
    val layoutList = mutableListOf<ItemLayoutAttributes>()

    // Running x where the current item's slot begins, starting at 0 and reassigned after each
    // item.
    var offSetCall = 0

    for (i in 0..<itemsCount) {

        // Only the item at applyZoom.pageIndex is scaled. Every other item uses 1.
        val zoomToApply = zoomForIndex(i, applyZoom)

        val pageInLayout = model.spreads[i]

        // Every padding is clamped at 0, so a zoomed page larger than the swiper gets no padding
        // on that side and overflows from its slot start. Bottom and right take the odd remainder:
        // height 1200 and page height 1111 give top 44 and bottom 45.
        val padding =
            if (!isPortrait) {
                when (pageInLayout) {
                    is EditionsSpreadModel.Cover -> {
                        val pageWidth = floor(pageSize.width * zoomToApply).toInt()
                        val pageHeight = floor(pageSize.height * zoomToApply).toInt()
                        // Example with a swiper 2000 wide, a fitted page 900 wide and no zoom:
                        // diffWidth 200, paddingX 100, outer padding 2000 - 100 - 900 = 1000. The
                        // cover gets left 1000 and right 100, so it starts exactly at the middle.
                        val diffWidth = swiperSize.width - pageWidth * 2
                        val paddingX = (diffWidth) / 2
                        val paddingXMod = (diffWidth) % 2
                        // The cover is placed on the right half of the screen
                        val outerPadding = if (paddingX > 0) {
                            (swiperSize.width - paddingX - pageWidth).let { if (it >= 0) it else 0 }
                        } else {
                            (swiperSize.width - pageWidth).let { if (it >= 0) it else 0 }
                        }

                        Padding(
                            left = outerPadding,
                            top = ((swiperSize.height - pageHeight) / 2).let { if (it >= 0) it else 0 },
                            right = if (paddingX > 0) paddingX else 0,
                            bottom = ((swiperSize.height - pageHeight) / 2 + ((swiperSize.height - pageHeight) % 2)).let { if (it >= 0) it else 0 },
                        )
                    }

                    is EditionsSpreadModel.Back -> {
                        val pageWidth = floor(pageSize.width * zoomToApply).toInt()
                        val pageHeight = floor(pageSize.height * zoomToApply).toInt()
                        // Mirror of the cover: with the same numbers the back page gets left 100
                        // and right 1000, ending exactly at the middle.
                        val diffWidth = swiperSize.width - pageWidth * 2
                        val paddingX = (diffWidth) / 2
                        val paddingXMod = (diffWidth) % 2
                        // The back page is placed on the left half of the screen
                        val outerPadding = if (paddingX > 0) {
                            (swiperSize.width - paddingX - pageWidth).let { if (it >= 0) it else 0 }
                        } else {
                            (swiperSize.width - pageWidth).let { if (it >= 0) it else 0 }
                        }

                        Padding(
                            left = if (paddingX > 0) paddingX else 0,
                            top = ((swiperSize.height - pageHeight) / 2).let { if (it >= 0) it else 0 },
                            right = outerPadding,
                            bottom = ((swiperSize.height - pageHeight) / 2 + ((swiperSize.height - pageHeight) % 2)).let { if (it >= 0) it else 0 },
                        )
                    }

                    is EditionsSpreadModel.Ad -> {
                        // Ads have no padding and are sized to the whole swiper below.
                        Padding.zero
                    }

                    is EditionsSpreadModel.Spread -> {
                        // A landscape spread is two page widths, centred: width 1800 in a 2000
                        // swiper leaves 100 on each side, and any odd leftover pixel goes to the
                        // right.
                        val pageWidth = floor(2 * pageSize.width * zoomToApply).toInt()
                        val pageHeight = floor(pageSize.height * zoomToApply).toInt()
                        val diffWidth = swiperSize.width - pageWidth
                        val paddingX = (diffWidth) / 2
                        val paddingXMod = (diffWidth) % 2

                        Padding(
                            left = if (paddingX >= 0) paddingX else 0,
                            top = ((swiperSize.height - pageHeight) / 2).let { if (it >= 0) it else 0 },
                            right = (paddingX + paddingXMod).let { if (it >= 0) it else 0 },
                            bottom = ((swiperSize.height - pageHeight) / 2 + ((swiperSize.height - pageHeight) % 2)).let { if (it >= 0) it else 0 },
                        )
                    }
                }
            } else {
                when (pageInLayout) {
                    is EditionsSpreadModel.Ad -> {
                        Padding.zero
                    }

                    is EditionsSpreadModel.Back, is EditionsSpreadModel.Cover -> {
                        // In portrait a single cover or back page is centred on both axes of the
                        // swiper.
                        val pageWidth = floor(pageSize.width * zoomToApply).toInt()
                        val pageHeight = floor(pageSize.height * zoomToApply).toInt()

                        Padding(
                            left = ((swiperSize.width - pageWidth) / 2).let { if (it >= 0) it else 0 },
                            top = ((swiperSize.height - pageHeight) / 2).let { if (it >= 0) it else 0 },
                            right = ((swiperSize.width - pageWidth) / 2 + ((swiperSize.width - pageWidth) % 2)).let { if (it >= 0) it else 0 },
                            bottom = ((swiperSize.height - pageHeight) / 2 + ((swiperSize.height - pageHeight) % 2)).let { if (it >= 0) it else 0 },
                        )
                    }

                    is EditionsSpreadModel.Spread -> {
                        // A portrait spread is still two pages wide (see the size below), but its
                        // left padding centres only one page width at the slot start.
                        val pageWidth = floor(pageSize.width * zoomToApply).toInt()
                        val pageHeight = floor(pageSize.height * zoomToApply).toInt()

                        val diffWidth = swiperSize.width - pageWidth
                        val paddingX = (diffWidth) / 2
                        val paddingXMod = (diffWidth) % 2

                        Padding(
                            left = (paddingX).let { if (it >= 0) it else 0 },
                            top = ((swiperSize.height - pageHeight) / 2).let { if (it >= 0) it else 0 },
                            right = (paddingX + paddingXMod).let { if (it >= 0) it else 0 },
                            bottom = ((swiperSize.height - pageHeight) / 2 + ((swiperSize.height - pageHeight) % 2)).let { if (it >= 0) it else 0 },
                        )
                    }
                }
            }

        // Each snapping point starts at the slot start. A portrait spread also gets a second point
        // one fitted page width later, so either of its pages can be snapped to.
        val pagePlacementComposition =
            when (pageInLayout) {
                is EditionsSpreadModel.Ad -> listOf(offSetCall.toFloat())
                is EditionsSpreadModel.Back -> listOf(offSetCall.toFloat())
                is EditionsSpreadModel.Spread ->
                    if (!isPortrait) {
                        listOf(offSetCall.toFloat())
                    } else {
                        listOf(
                            offSetCall.toFloat(),
                            offSetCall.toFloat() + pageSize.width,
                        )
                    }

                is EditionsSpreadModel.Cover ->
                    listOf(offSetCall.toFloat())
            }

        // x is the slot start plus the left padding, and y is the top padding, which the zoom
        // branch below may replace. For the first landscape spread in the example, x = 0 + 100 and
        // rect.right is 1900. With spacing 16, the next slot begins at 1900 + 100 + 16 = 2016.
        val newPosition =
            Offset(
                x = offSetCall + padding.left.toFloat(),
                y = padding.top.toFloat(),
            )

        // Both orientations give the same sizes: one fitted page for cover and back, two pages for
        // a spread and the full swiper for an ad, each scaled by the zoom and floored.
        val newSize =
            if (!isPortrait) {
                when (pageInLayout) {
                    is EditionsSpreadModel.Cover -> Size(
                        width = floor(pageSize.width * zoomToApply),
                        height = floor(pageSize.height * zoomToApply),
                    )

                    is EditionsSpreadModel.Back -> Size(
                        width = floor(pageSize.width * zoomToApply),
                        height = floor(pageSize.height * zoomToApply),
                    )

                    is EditionsSpreadModel.Ad -> Size(
                        width = swiperSize.width.toFloat(),
                        height = swiperSize.height.toFloat(),
                    )

                    is EditionsSpreadModel.Spread -> Size(
                        width = floor(2 * pageSize.width * zoomToApply),
                        height = floor(pageSize.height * zoomToApply),
                    )
                }
            } else {
                when (pageInLayout) {
                    is EditionsSpreadModel.Cover -> Size(
                        width = floor(pageSize.width * zoomToApply),
                        height = floor(pageSize.height * zoomToApply),
                    )

                    is EditionsSpreadModel.Back -> Size(
                        width = floor(pageSize.width * zoomToApply),
                        height = floor(pageSize.height * zoomToApply),
                    )

                    is EditionsSpreadModel.Ad -> Size(
                        width = swiperSize.width.toFloat(),
                        height = swiperSize.height.toFloat(),
                    )

                    is EditionsSpreadModel.Spread -> Size(
                        width = floor(2 * pageSize.width * zoomToApply),
                        height = floor(pageSize.height * zoomToApply),
                    )
                }
            }

        // For the zoomed item, the caller's applyZoom.y replaces the centred top.
        val yPosition = if (applyZoom != null && applyZoom.pageIndex == i) {
            applyZoom.y
        } else {
            newPosition.y
        }

        // The rect holds the zoomed size, and zoom records the factor only for the zoomed item, 1
        // for all others; ads are marked to be skipped by the grid.
        val attributes =
            ItemLayoutAttributes(
                i,
                Rect(
                    offset = newPosition.copy(y = yPosition),
                    size = newSize,
                ),
                padding,
                pagePlacementComposition,
                pageInLayout.contentIds,
                zoom = if (applyZoom != null && applyZoom.pageIndex == i) applyZoom.value else 1f,
                skipFromGridLayout = pageInLayout is EditionsSpreadModel.Ad,
            )
        layoutList.add(attributes)

        // The next item starts after this one's right edge, its right padding and the spacing
        offSetCall = (attributes.rect.right + attributes.padding.right + spacing).toInt()
    }

    return layoutList
}

/**
 * Returns appliedZoom.value only when its pageIndex equals index, otherwise 1, including when
 * there is no zoom at all.
 */
private fun zoomForIndex(index: Int, appliedZoom: AppliedZoom?): Float {
    if (appliedZoom == null) {
        return 1.0f
    }
    if (appliedZoom.pageIndex == index) {
        return appliedZoom.value
    }
    return 1.0f
}
