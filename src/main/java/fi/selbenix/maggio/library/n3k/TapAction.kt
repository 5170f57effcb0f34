/*
 * Holds a no-argument closure; data-class equality compares the closure objects themselves.
 */
package fi.selbenix.maggio.library.n3k

data class TapAction(val closure: () -> Unit?)
