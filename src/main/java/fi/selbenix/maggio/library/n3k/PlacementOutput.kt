/*
 * Holds the placed rows and the separately placed sticky item, which is null when there is none.
 */
package fi.selbenix.maggio.library.n3k

public data class PlacementOutput(
    val rows: List<List<ListPositionedItem>>,
    val stickyItem: ListPositionedItem?,
)
