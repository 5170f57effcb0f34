package fi.selbenix.maggio.library.n3k

/**
 * Puts sized items into rows and columns: titles and banners take a whole row, the first article
 * of a group starts a new row, other articles fill the row's free columns (an article wider than
 * a column takes two), and a carousel keeps all its articles in one row. Sticky items get no row.
 */
class ColumnPositionCalculator(private val screenLayouter: ScreenLayouter) {
    fun position(items: List<SizedItem>): List<ColumnPositionedItem> {
        val columnCount = minOf(screenLayouter.numberOfColumns, 2)
        val columnWidth = screenLayouter.availableWidth(1)
        var row = -1
        var column = columnCount
        return items.map { item ->
            val sticky = (item as? SizedItem.Article)?.item?.sticky
            if (sticky != null) {
                return@map ColumnPositionedItem(null, 0, item, item.displayItem, sticky)
            }
            val span = when {
                item !is SizedItem.Article -> columnCount
                item.displayItem.size.width > columnWidth + 0.5 -> columnCount
                else -> 1
            }
            val staysInCarousel = item.isInsideCarousel && !item.isFirstInGroup && row >= 0
            if (!staysInCarousel && (item.isFirstInGroup || column + span > columnCount)) {
                row += 1
                column = 0
            }
            ColumnPositionedItem(row, minOf(column, columnCount - 1), item, item.displayItem, null).also { column += span }
        }
    }
}
