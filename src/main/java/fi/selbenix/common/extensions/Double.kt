/*
 * Near-zero and equality tests with an absolute tolerance, which defaults to the square root of
 * one ulp at 1.0.
 */
package fi.selbenix.common.extensions

import kotlin.math.abs

fun Double.isAlmostZero(tolerance: Double = kotlin.math.sqrt(Math.ulp(1.0))): Boolean {
    // check throws IllegalStateException when the tolerance is zero or negative.
    check(tolerance > 0)
    return abs(this) < tolerance
}

fun Float.isAlmostZero(tolerance: Double = kotlin.math.sqrt(Math.ulp(1.0))): Boolean {
    check(tolerance > 0)
    return abs(this) < tolerance
}

fun Double.almostEquals(other: Double): Boolean {
    return (this - other).isAlmostZero()
}
