/*
 * Holds a rectangle as doubles; full() spans the whole unit square.
 */
package fi.selbenix.ads

data class DoubleRect(val x: Double, val y: Double, val width: Double, val height: Double) {
    companion object {
        fun full(): DoubleRect =
            DoubleRect(0.0, 0.0, 1.0, 1.0)
    }
}
