/*
 * Holds the result of a layout pass: the state keys it read, an optional background colour group,
 * nested lists of positioned items and an optional sticky item.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.ColorGroup

data class LayoutOutput(
  val accessedStateKeys: Set<String>,
  val backgroundColor: ColorGroup?,
  val positionedItems: List<List<ListPositionedItem>>,
  val stickyItem: ListPositionedItem?,
)
