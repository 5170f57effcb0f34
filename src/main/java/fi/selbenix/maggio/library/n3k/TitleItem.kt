/*
 * Holds a TitleInfo together with a DisplayItem, with no behaviour.
 */
package fi.selbenix.maggio.library.n3k

data class TitleItem(
    val titleInfo: TitleInfo,
    val displayItem: DisplayItem,
)
