/*
 * A LayoutPoint with settable coordinates; moving returns a new shifted point and leaves this one
 * unchanged.
 */
package fi.selbenix.maggio.library.n3k

data class MutableLayoutPoint(override var x: Double, override var y: Double) : LayoutPoint {
    override fun moving(x: Double, y: Double): LayoutPoint = MutableLayoutPoint(this.x + x, this.y + y)
}
