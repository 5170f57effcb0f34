package fi.selbenix.editions.reader.editions.compose.layouts

/**
 * Zoom state for the item at pageIndex. Only that item is scaled, and its top is replaced by
 * y.
 */
data class AppliedZoom(
    val pageIndex: Int,
    val value: Float,
    val y: Float,
)
