/*
 * Computes fixed rectangles for an overview grid of spreads, one ItemLayoutAttributes per spread
 * in model order. Column widths come from the swiper width minus equal gaps. Every row has the
 * same height, set by half a column and the page's aspect ratio. Each spread's row and place in
 * the row come from its index minus the ads counted so far. Covers and back pages take half a
 * column; other spreads and ads take a full one.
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
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.round

internal fun calculateGridAttributes(
    columnCount: Int = 2,
    swiperSize: IntSize,
    model: EditionsReaderModel,
): List<ItemLayoutAttributes> {
    // Without a measured size there is nothing to divide, so the grid stays empty until layout has
    // run.
    if (swiperSize.width == 0 || swiperSize.height == 0) {
        return emptyList()
    }

    val pageSize = model.pageSize

    val remainingWidthPercentage = 0.02f
    val remainingWidthCount = columnCount + 1

    // Gaps are 2% of the width, rounded, and with two columns there are three of them; width 1000
    // gives gaps of 20, column width floor((1000 - 60) / 2) = 470 and half width 235.
    val horizontalGaps = round(remainingWidthPercentage * swiperSize.width)

    // Column width is calculated depending on semi-fixed horizontal gaps
    // | 0.02 | columnWidth | 0.02 | columnWidth | 0.02 |
    val columnWidth =
        floor((swiperSize.width - (horizontalGaps * remainingWidthCount)) / columnCount.toFloat())
    val itemHalfWidth = columnWidth / 2f

    val pageRatio = pageSize.width.toFloat() / pageSize.height.toFloat()
    // One page, half a column wide, sets the row height: a 600x800 page (ratio 0.75) gives
    // floor(235 / 0.75) = 313.
    val gridItemHeight = floor(itemHalfWidth / pageRatio)

    val layoutList = mutableListOf<ItemLayoutAttributes>()

    val spreads = model.spreads

    // Ads are counted up to and including the current spread, so an ad does not advance the grid
    // and shares the slot of the item before it.
    var advertisementOffset = 0
    var verticalPosition: Float
    var horizontalPosition: Float
    var contentOffset: Offset
    var boxWidth: Float
    var boxHeight: Float

    spreads.forEachIndexed { spreadIndex, spread ->
        if (spread is EditionsSpreadModel.Ad) {
            advertisementOffset++
        }

        // The ad-adjusted index divided by the column count; its floor is the row, so with two
        // columns index 5 is row 2, position 1.
        val columnIndex = (spreadIndex - advertisementOffset) / columnCount.toFloat()
        val rowIndex = floor(columnIndex)

        val indexInRow = (spreadIndex - advertisementOffset) % columnCount

        val bottomOffset = horizontalGaps

        val areaVertical = gridItemHeight * rowIndex + horizontalGaps

        // Rows are one item height plus one gap apart, starting one gap down: row 1 in the example
        // sits at 20 + 333 = 353.
        verticalPosition =
            areaVertical +
                bottomOffset * rowIndex

        when (spread) {
            is EditionsSpreadModel.Cover -> {
                // The cover always takes the right half of the first column, at x = 235 + 20 = 255
                // in the example, whatever its position in the row.
                val front = floor(itemHalfWidth)
                horizontalPosition = front + horizontalGaps

                contentOffset = Offset(
                    horizontalPosition,
                    verticalPosition,
                )

                boxWidth = ceil(itemHalfWidth)
                boxHeight = gridItemHeight
            }

            is EditionsSpreadModel.Back -> {
                horizontalPosition =
                    (columnWidth + horizontalGaps) * indexInRow + horizontalGaps

                contentOffset = Offset(
                    horizontalPosition,
                    verticalPosition,
                )

                boxWidth = ceil(itemHalfWidth)
                boxHeight = gridItemHeight
            }

            is EditionsSpreadModel.Ad,
            is EditionsSpreadModel.Spread,
            -> {
                horizontalPosition =
                    (columnWidth + horizontalGaps) * indexInRow + horizontalGaps

                contentOffset = Offset(
                    horizontalPosition,
                    verticalPosition,
                )

                boxWidth = columnWidth
                boxHeight = gridItemHeight
            }
        }

        layoutList.add(
            ItemLayoutAttributes(
                index = spreadIndex,
                rect = Rect(
                    offset = contentOffset,
                    size = Size(
                        width = boxWidth,
                        height = boxHeight,
                    ),
                ),
                padding = Padding.zero,
                snappingPoints = listOf(),
                ids = spread.contentIds,
                zoom = 1.0f,
                skipFromGridLayout = spread is EditionsSpreadModel.Ad,
            ),
        )
    }

    return layoutList
}
