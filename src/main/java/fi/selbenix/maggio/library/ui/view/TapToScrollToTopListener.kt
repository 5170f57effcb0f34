/*
 * Callback for a tap asking the shown content to scroll to its top.
 */
package fi.selbenix.maggio.library.ui.view

fun interface TapToScrollToTopListener {
    fun onTapToScrollToTop()
}
