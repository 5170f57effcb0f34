package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.GradientPoint

interface LayoutPoint {
  val x: Double
  val y: Double

  // Returns a new point that is moving x and y values from the current value, does not mutate current values!
  fun moving(x: Double, y: Double): LayoutPoint

  fun toMutablePoint(): MutableLayoutPoint {
    return MutableLayoutPoint(x, y)
  }

  companion object {
    /**
     * Shares one zero-size LayoutRect with mutable fields, so mutating it through a cast changes
     * it for every caller.
     */
    val zero: LayoutPoint by lazy {
      LayoutRect(0.0, 0.0, 0.0, 0.0)
    }

    /**
     * Points are zero-size rects.
     */
    fun fromGradientPoint(gp: GradientPoint): LayoutPoint {
      return LayoutRect.point(gp.x, gp.y)
    }
  }
}
