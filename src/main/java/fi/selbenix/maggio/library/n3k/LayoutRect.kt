/*
 * A rectangle in logical points whose x and y also serve as its origin, so a LayoutRect can be
 * passed wherever a LayoutPoint is expected. Helpers such as moving, inset and union return new
 * rectangles, while the var fields can still be changed in place. Conversions to android Rect go
 * through dpToPixels and truncate.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Rect
import fi.selbenix.common.RAssert
import kotlin.math.max
import kotlin.math.min

data class LayoutRect(
  override var x: Double,
  override var y: Double,
  var width: Double,
  var height: Double,
) : LayoutPoint {

  /**
   * NaN is checked through RAssert only at construction. Later assignments to the var fields are
   * not checked.
   */
  init {
    RAssert.assertCondition(!x.isNaN())
    RAssert.assertCondition(!y.isNaN())
    RAssert.assertCondition(!width.isNaN())
    RAssert.assertCondition(!height.isNaN())
  }

  fun toAndroidRectInPixels(): Rect {
    // Right and bottom are converted from x + width and y + height, not from converted widths. So
    // x 0.4 and width 0.4 at density 2 give left 0 and right 1.
    return Rect(x.dpToPixels().toInt(), y.dpToPixels().toInt(), (x + width).dpToPixels().toInt(), (y + height).dpToPixels().toInt())
  }

  fun toAndroidRectInPixels(rect: Rect) {
    rect.set(x.dpToPixels().toInt(), y.dpToPixels().toInt(), (x + width).dpToPixels().toInt(), (y + height).dpToPixels().toInt())
  }

  // Returns new rectangle which is same as current but origin is moving by x / y values, does not mutate the current rectangle!
  override fun moving(x: Double, y: Double): LayoutRect {
    return LayoutRect(
      x = this.x + x,
      y = this.y + y,
      width = width,
      height = height,
    )
  }

  fun contains(point: LayoutPoint): Boolean {
    // All four edges are inclusive, so a point exactly on maxX or maxY counts as inside.
    return point.x >= x && point.y >= y && point.x <= x + width && point.y <= y + height
  }

  val maxX: Double get() = x + width
  val maxY: Double get() = y + height

  val midX: Double get() = x + (width / 2.0)
  val midY: Double get() = y + (height / 2.0)

  val origin: LayoutPoint get() = this
  val size: LayoutSize get() = LayoutSize(width, height)

  /**
   * Insets larger than the rectangle yield a negative width or height, because nothing clamps
   * them.
   */
  fun inset(insets: EdgeInsets): LayoutRect = copy(
    x = x + insets.left,
    y = y + insets.top,
    width = width - insets.left - insets.right,
    height = height - insets.top - insets.bottom,
  )

  override fun toMutablePoint(): MutableLayoutPoint {
    return super.toMutablePoint()
  }

  override fun toString(): String = "($x, $y - $width, $height)"

  fun union(other: LayoutRect): LayoutRect {
    val x1 = min(x, other.x)
    val y1 = min(y, other.y)
    val x2 = max(maxX, other.maxX)
    val y2 = max(maxY, other.maxY)

    // For example, (0,0,10,10) united with (5,5,10,10) gives x1 0 and x2 15, so the result is
    // (0,0,15,15).
    return LayoutRect(x1, y1, x2 - x1, y2 - y1)
  }

  companion object {
    val zero: LayoutRect by lazy {
      LayoutRect(0.0, 0.0, 0.0, 0.0)
    }

    /**
     * A point is represented as a zero-sized rectangle.
     */
    fun point(x: Double, y: Double): LayoutPoint = LayoutRect(x, y, 0.0, 0.0)
    fun make(x: Double, y: Double, size: Size): LayoutRect = LayoutRect(x, y, size.width, size.height)
  }
}
