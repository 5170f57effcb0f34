package fi.selbenix.maggio.library.news

/**
 * Position of an item in the news list, given as a row and an item within that row.
 */
data class NewsListIndex(val row: Int, val item: Int)
