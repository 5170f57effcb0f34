/*
 * A host hands a tab navigator view its ViewPager, title provider, theme and listeners, which the
 * view uses to show and switch tabs.
 */
package fi.selbenix.maggio.library.ui.tabs

import androidx.viewpager.widget.ViewPager
import androidx.viewpager.widget.ViewPager.OnPageChangeListener
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener

interface TabNavigator {
    fun setViewPager(viewPager: ViewPager)

    fun setOnPageChangeListener(onPageChangeListener: OnPageChangeListener)

    fun setTheme(theme: TabNavigatorTheme)

    fun setTabTitleProvider(tabTitleProvider: TabTitleProvider)

    fun setTapToScrollToTopListener(listener: TapToScrollToTopListener)
}
