/*
 * Wires a tab group's tab navigator to its ViewPager and styles it. configure uses the sliding tab
 * layout when there is one, and the menu navigator otherwise. It hands the navigator the pager,
 * the adapter's title provider, a theme built from the appconfig colours and UI settings, and the
 * page scroller for tap-to-top, then places the app logo. The appconfig is read through
 * Provider.static each time the theme is built.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import android.content.Context
import android.graphics.Color
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ui.LibraryPageAdapter
import fi.selbenix.maggio.library.ui.adjustAppLogo
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout
import fi.selbenix.maggio.library.ui.tabs.TabNavigator
import fi.selbenix.maggio.library.ui.tabs.TabNavigatorTheme
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller

/**
 * Joins the tab navigator of a tab group's layout (sliding tabs or the menu) to its pager and
 * styles it and the app logo from the appconfig.
 */
class TabNavigationController(
    private val context: Context,
    private val slidingTabLayout: SlidingTabLayout?,
    private val menuTabNavigator: MenuTabNavigator?,
    private val appLogo: ImageView?,
    private val libraryPageScroller: LibraryPageScroller,
    private val appLogoPosition: AppLogoPosition,
    private val appLogoProvider: AppLogoProvider,
    private val navigationMode: NavigationMode,
) {
    fun configure(viewPager: ViewPager, adapter: LibraryPageAdapter) {
        // The menu navigator gets its logo first, whether or not it ends up as the wired
        // navigator. A missing logo leaves the menu as it was.
        menuTabNavigator?.let { menu -> appLogoProvider.appLogoDrawableForMenuTabNavigator?.let { menu.setAppLogo(it, false) } }
        // Sliding tabs win when both are present. With neither, only the logo step below runs.
        val navigator: TabNavigator? = slidingTabLayout ?: menuTabNavigator
        navigator?.apply {
            setViewPager(viewPager)
            // The title provider is set after the pager, because the sliding layout builds its
            // titles from whatever it has when each of the two is set.
            setTabTitleProvider(adapter.tabTitleProvider)
            // With no theme the navigator keeps its own defaults.
            theme()?.let { setTheme(it) }
            setTapToScrollToTopListener(libraryPageScroller)
        }
        // The logo is adjusted whatever navigator was found, even with none.
        adjustAppLogo(context, appLogo, appLogoProvider, navigationMode, appLogoPosition, libraryPageScroller)
    }

    /**
     * The theme is null as soon as the appconfig, its UI settings or the tab bar colours are
     * missing.
     */
    private fun theme(): TabNavigatorTheme? {
        val appConfig = Provider.static.userProfile.appConfig ?: return null
        val ui = appConfig.appUiConfiguration ?: return null
        val colors = appConfig.colorsConfiguration?.tabBarColorConfiguration ?: return null
        // The selection view height is in dp and is scaled by density: a height of 3 on a
        // density-2 screen gives 6 pixels.
        return TabNavigatorTheme(
            backgroundColor = colors.tabBarBackgroundColor.colorForCurrentTheme(context),
            selectedIndicatorColor = colors.tabBarSelectionViewColor.colorForCurrentTheme(context),
            selectedIndicatorThickness = ui.tabBarSelectionViewHeight * context.resources.displayMetrics.density,
            selectionViewBackgroundColor = colors.tabBarSelectionViewBackgroundColor.colorForCurrentTheme(context)
                .takeIf { it != 0 } ?: Color.TRANSPARENT,
            selectedItemTitleStyle = ui.selectedStyle,
            unselectedItemTitleStyle = ui.unselectedStyle,
            tabBarViewTopPadding = ui.tabBarTopPadding,
            tabBarViewBottomPadding = ui.tabBarBottomPadding,
        )
    }
}
