package fi.selbenix.maggio.library.ui.view

import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.library.ui.LibraryPageAdapter
import fi.selbenix.maggio.library.ui.ScrollableFragment

/** Scrolls the page shown in a tab group's pager back to its top. */
class LibraryPageScroller(
    private val viewPager: ViewPager,
    private val adapter: LibraryPageAdapter,
) : TapToScrollToTopListener {
    fun scrollCurrentPageToTop() {
        (adapter.getFragmentAt(viewPager.currentItem) as? ScrollableFragment)?.resetScroll()
    }

    override fun onTapToScrollToTop() = scrollCurrentPageToTop()
}
