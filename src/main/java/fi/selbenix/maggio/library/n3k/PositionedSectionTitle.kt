/*
 * Pairs a section title item with its positioned layout item.
 */
package fi.selbenix.maggio.library.n3k

data class PositionedSectionTitle(
    val title: TitleItem,
    val positionedItem: PositionedItem)
