package fi.selbenix.common.appconfig.n3k

/**
 * A point in unit coordinates of the rectangle: (0, 0) is the top left and (1, 1) the bottom right.
 */
data class GradientPoint(
    val x: Double = 0.0,
    val y: Double = 0.0,
)
