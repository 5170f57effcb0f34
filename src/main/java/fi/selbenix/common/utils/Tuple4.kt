/*
 * Plain holders for four and five values, with value equality.
 */
package fi.selbenix.common.utils

data class Tuple4<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)

data class Tuple5<A, B, C, D, E>(val first: A, val second: B, val third: C, val fourth: D, val fifth: E)
