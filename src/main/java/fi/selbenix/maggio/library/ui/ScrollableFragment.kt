package fi.selbenix.maggio.library.ui

/** A page whose content can be scrolled back to its top (a tap on its tab title). */
interface ScrollableFragment {
    fun resetScroll()
}
