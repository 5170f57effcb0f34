package fi.selbenix.maggio.library.n3k

/**
 * Returns images in depth-first order; images nested in a Styling item appear where that Styling
 * item stood.
 */
internal fun findImages(items: List<PositionedArticle>): List<DisplayItem.Image> {
    val displayItems = items.map(PositionedArticle::positionedItem).map(PositionedItem::displayItem)
    return findDisplayItemImages(displayItems)
}

private fun findDisplayItemImages(items: List<DisplayItem>): List<DisplayItem.Image> {
    val imageList = mutableListOf<DisplayItem.Image>()

    // Styling items are searched recursively through their children
    items.forEach { items ->
        when(items) {
            is DisplayItem.Image -> {
                imageList.add(items)
            }
            is DisplayItem.Styling -> {
                // Recursion goes as deep as the Styling nesting does.
                imageList.addAll(findDisplayItemImages(items.children))
            }
            is DisplayItem.Video,
            is DisplayItem.Text,
            is DisplayItem.Rectangle,
            is DisplayItem.Spacer -> { /* Nothing to do here */ }
        }
    }

    return imageList
}
