/*
 * Models four edge offsets, sums opposite sides into height and width, and builds zero, symmetric
 * or uniform insets through companion factories.
 */
package fi.selbenix.maggio.library.n3k

public data class EdgeInsets(public val top: Double,
                             public val left: Double,
                             public val bottom: Double,
                             public val right: Double
) {
    public val height: Double
        get() = top + bottom

    public val width: Double
        get() = left + right

    /**
     * Each side goes through f on its own and is converted back to Double, e.g. an f that rounds
     * 1.6 to 2 yields 2.0.
     */
    public fun rounded(f: (Double) -> Number): EdgeInsets {
        return EdgeInsets(
            f(top).toDouble(),
            f(left).toDouble(),
            f(bottom).toDouble(),
            f(right).toDouble()
        )
    }

    public companion object {
        public val zero: EdgeInsets by lazy { EdgeInsets(0.0, 0.0, 0.0, 0.0) }

        /**
         * horizontal fills left and right, vertical fills top and bottom.
         */
        public fun directional(horizontal: Double, vertical: Double): EdgeInsets =
            EdgeInsets(vertical, horizontal, vertical, horizontal)

        public fun uniform(value: Double): EdgeInsets {
            return directional(value, value)
        }
    }
}
