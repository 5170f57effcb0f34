package fi.selbenix.editions

/**
 * Data model for showing a page of editions. If [hasNext] is true, then there are more
 * editions available.
 */
data class Page(val hasNext: Boolean, val editions: List<Edition>)
