/*
 * Lists the gesture kinds the reader distinguishes, where only Pan and Zoom carry a centroid
 * offset.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.geometry.Offset

internal sealed class InteractionType {
    data object Tap : InteractionType()
    data object DoubleTap : InteractionType()
    data class Pan(val centroid: Offset) : InteractionType()
    data class Zoom(val centroid: Offset) : InteractionType()
    data object Fling : InteractionType()
}
