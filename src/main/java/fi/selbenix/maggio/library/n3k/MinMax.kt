/*
 * Immutable min and max Double pair; nothing checks that min ≤ max.
 */
package fi.selbenix.maggio.library.n3k

internal data class MinMax(val min: Double, val max: Double)
