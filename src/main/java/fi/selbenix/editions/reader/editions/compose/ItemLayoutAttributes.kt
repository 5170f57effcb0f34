/*
 * Holds an immutable layout record for one item: its index, frame, padding, snapping points and
 * the ids it holds, with zIndex and zoom defaulting to 0 and 1.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import java.util.UUID

internal data class ItemLayoutAttributes(
    val index: Int,
    val rect: Rect,
    val padding: Padding,
    val snappingPoints: List<Float>,
    val ids: List<UUID>,
    val zIndex: Float = 0f,
    val zoom: Float = 1f,
    val skipFromGridLayout: Boolean = false,
) {
    val numItems: Int
        get() = ids.size

    fun moveTo(newTopLeft: Offset): ItemLayoutAttributes {
        // Only translates the rect; its width and height are kept.
        return copy(rect = Rect(newTopLeft.x, newTopLeft.y, newTopLeft.x + rect.width, newTopLeft.y + rect.height))
    }

    override fun toString(): String = "ItemLayoutAttributes(index=$index, rect=$rect, padding=$padding)"
}
