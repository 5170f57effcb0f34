/*
 * Pairs a top or bottom slot with whether space is reserved.
 */
package fi.selbenix.maggio.library.n3k

data class Sticky(val slot: Slot, val reserveSpace: Boolean) {
    enum class Slot {
        TOP,
        BOTTOM,
    }
}
