/*
 * A width and height in doubles, with aspect-fit scaling, growth by insets and rounding.
 */
package fi.selbenix.maggio.library.n3k

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

data class Size(
    val width: Double,
    val height: Double
) {
    fun aspectFitInEnclosing(other: Size): Size {
        // This keeps the aspect ratio. For example, 200x100 fitted into 50x50 gives min(100, 50) =
        // 50 wide, and then 100*50/200 = 25 high.
        val width = min(width * other.height / height, other.width)
        return Size(width = width, height = height * width / this.width)
    }

    fun grownBy(edgeInsets: EdgeInsets): Size = Size(width + edgeInsets.width, height + edgeInsets.height)

    enum class RoundMode {
        UP,
        DOWN
    }

    fun rounded(mode: RoundMode): Size {
        return when (mode) {
            RoundMode.UP -> {
                Size(width = ceil(width), height = ceil(height))
            }

            RoundMode.DOWN -> {
                Size(width = floor(width), height = floor(height))
            }
        }
    }
}
