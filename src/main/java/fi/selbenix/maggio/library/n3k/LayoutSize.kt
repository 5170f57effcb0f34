/*
 * Mutable width and height pair; either field can be reassigned after construction.
 */
package fi.selbenix.maggio.library.n3k

data class LayoutSize(var width: Double, var height: Double)
