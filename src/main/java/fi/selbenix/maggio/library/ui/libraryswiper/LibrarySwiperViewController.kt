package fi.selbenix.maggio.library.ui.libraryswiper

import android.content.Context
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.onSectionFrontOpen
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.ui.FrontTabTracker
import fi.selbenix.maggio.library.ui.FrontTabTrackers
import fi.selbenix.maggio.library.ui.LibraryPageAdapter
import fi.selbenix.maggio.library.util.LocaleContext

/**
 * The pages of one tab group: a pager over the group's tabs with its tab navigator. While the
 * group is shown it reports the page shown to the front section listeners, the group's front tab
 * tracker, the screen tracker and analytics.
 */
class LibrarySwiperViewController(
    private val viewPager: ViewPager,
    private val appBar: AppBarLayout,
    localeContext: LocaleContext,
    private val tabs: List<String>,
    private val groupId: String,
    private val userProfile: UserProfile,
    fragmentManager: FragmentManager,
    context: Context,
    private val specialTabsConfiguration: SpecialTabsConfiguration,
    tabNavigationControllerProvider: (LibraryPageAdapter) -> TabNavigationController,
) : LibraryPageAdapter.Callbacks {
    private val adapter = LibraryPageAdapter(
        localeContext,
        fragmentManager,
        context,
        this,
        groupId,
        userProfile.appConfig?.isEditionsSdkEnabled == true,
    )
    private val frontSectionChangeNotifier = Provider.static.frontSectionChangeNotifier
    private val frontTabTracker = FrontTabTracker().also { FrontTabTrackers.set(groupId, it) }
    private var isShown = false
    private var isDragging = false
    private var shownPosition = -1

    private val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageScrollStateChanged(state: Int) {
            if (state == ViewPager.SCROLL_STATE_DRAGGING) isDragging = true
            else if (state == ViewPager.SCROLL_STATE_IDLE) isDragging = false
        }

        override fun onPageSelected(position: Int) {
            if (isShown) pageShown(position)
            isDragging = false
        }
    }

    init {
        adapter.setTabConfigurations(tabConfigurations(), specialTabsConfiguration)
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(pageChangeListener)
        tabNavigationControllerProvider(adapter).configure(viewPager, adapter)
    }

    /** The group's tabs in the order of its ids; the special tabs (bookmarks, ...) by their id. */
    private fun tabConfigurations(): Array<TabConfiguration> {
        val configured = CurrentTabListHolder.tabsConfiguration[groupId]?.toList()
            ?: userProfile.appConfig?.tabConfigurations?.toList().orEmpty()
        return tabs.mapNotNull { id ->
            configured.firstOrNull { it.identifier == id } ?: id.takeIf { it in SPECIAL_TABS }?.let { TabConfiguration.special(it) }
        }.toTypedArray()
    }

    private fun pageShown(position: Int) {
        frontSectionChangeNotifier.onPageSelected(position)
        val tab = tabConfigurations().getOrNull(position) ?: return
        frontTabTracker.frontTabChangedToTab(tab.identifier)
        Provider.static.screenTracker.currentScreenChanged(tab.identifier)
        // A swipe to the next page is a left swipe.
        val gesture = when {
            !isDragging || shownPosition < 0 -> Gesture.TAP
            position > shownPosition -> Gesture.LEFT_SWIPE
            else -> Gesture.RIGHT_SWIPE
        }
        shownPosition = position
        onSectionFrontOpen(gesture, tab.identifier, tab.name, tab.analyticsData)
    }

    /** Shows the tab of the group with this id; false when the group has no such tab. */
    fun showTab(tabId: String): Boolean {
        val index = adapter.getItemPosition(tabId)
        if (index == PagerAdapter.POSITION_NONE) return false
        appBar.setExpanded(true, false)
        viewPager.setCurrentItem(index, false)
        return true
    }

    fun onPause() {}

    /** Picks up tab changes of a new appconfig or of an edited group. */
    fun onResume() {
        adapter.setTabConfigurations(tabConfigurations(), specialTabsConfiguration)
    }

    fun onSwiperDidAppear() {
        isShown = true
        pageShown(viewPager.currentItem)
    }

    fun onSwiperDidDisappear() {
        isShown = false
    }

    override fun onPagesChanged(tabConfigurationChanged: Boolean) {
        if (tabConfigurationChanged && isShown) pageShown(viewPager.currentItem)
    }

    private companion object {
        val SPECIAL_TABS = setOf("_bookmarks_", "_downloads_", "_settings_")
    }
}
