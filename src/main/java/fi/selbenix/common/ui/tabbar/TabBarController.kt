/*
 * Drives tab switching for an activity through exactly one of a bottom navigation bar or a top tab
 * layout. On construction it fills the supplied bar from the tab list and attaches listeners. It
 * then either creates one hidden TabFragment per tab in the container or reuses the fragments the
 * manager already holds, and shows the restored or initial tab. Bar selections go through
 * selectTab into showTab. When the chosen tab is already current, showTab pops that tab's stack to
 * its root; otherwise switchToTab hides the old page, shows the new one and syncs the bar back to
 * it. After onDestroyView the manager and pages are cleared, so later switches do nothing.
 */
package fi.selbenix.common.ui.tabbar

import android.app.Activity
import android.text.TextUtils
import android.view.Menu
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.tabs.TabLayout
import fi.selbenix.common.Assertions

class TabBarController(
        private val activity: Activity,
        private var fragmentManager: FragmentManager?,
        private val bottomTabBar: BottomNavigationView?,
        private val topTabBar: TabLayout?,
        private val containerId: Int,
        private val tabs: List<ITab>,
        initialTab: ITab,
        private val tabSelectionListener: TabSelectionListener?,
        private val showLabels: Boolean
) {

    /**
     * Called only after a bar selection has been shown; switches started by switchToTab,
     * checkTabBarState or the initial tab do not reach it.
     */
    interface TabSelectionListener {
        fun onTabSelected(activity: Activity, tab: ITab)
    }

    /**
     * Set only by switchToTab, so it stays null until a page is actually shown; showTab compares
     * against it to choose between popping and switching.
     */
    var currentTab: ITab? = null
        private set
    private var currentFragment: Fragment? = null
    /**
     * When created here there is one page per tab in tabs order, which lets switchToTab look pages
     * up by tabs.indexOf; reused fragments keep the manager's order.
     */
    private var pages: List<Fragment>? = null

    /**
     * The Boolean from selectTab tells the bar whether to mark the item selected, so an id not
     * found in tabs leaves the selection unchanged.
     */
    private val onItemSelectedListener =
            NavigationBarView.OnItemSelectedListener { item -> selectTab(item.itemId) }

    private val onTopTabBarItemSelectedListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            // Tags hold tab ids set in init; a tab without an Int tag is ignored.
            val itemId = tab.tag as? Int ?: return
            selectTab(itemId)
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {
            // nothing
        }

        override fun onTabReselected(tab: TabLayout.Tab) {
            // Tapping the already selected top tab resets that tab's stack to its root.
            popCurrentTabToRoot()
        }
    }

    /**
     * @param bottomTabBar null if uses top tab bar.
     * @param topTabBar null if uses bottom tab bar.
     * @param showLabels tab bar's labels show mode, [LabelVisibilityMode]
     */
    init {
        Assertions.assertMainThread()

        // Exactly one bar must be given; passing both or neither throws IllegalStateException.
        check((topTabBar != null) xor (bottomTabBar != null))

        if (bottomTabBar != null) {
            bottomTabBar.labelVisibilityMode =
                    if (showLabels) LabelVisibilityMode.LABEL_VISIBILITY_LABELED
                    else LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED
            // Clearing first leaves only items built from tabs, each using the tab id as item id
            // and its list index as order.
            bottomTabBar.menu.clear()
            tabs.forEachIndexed { i, tab ->
                if (tab.identifierInfo?.let {
                    bottomTabBar.menu.add(
                            Menu.NONE, tab.id, i, it.titleId
                    ).setIcon(it.iconId)
                } == null) {
                    tab.localInfo?.let {
                        bottomTabBar.menu.add(Menu.NONE, tab.id, i, it.title)
                                .setIcon(it.icon)
                    }
                }
            }
            bottomTabBar.setOnItemSelectedListener(onItemSelectedListener)
        }

        topTabBar?.run {
            // Only tabs with a resource title get a top tab, so top positions need not match tab
            // indexes.
            for (t in tabs) {
                val titleId: Int? = t.identifierInfo?.titleId
                if (titleId != null) {
                    val tab: TabLayout.Tab = newTab()
                    // The title is resolved through the parent TabLayout's resources, so a tab
                    // without a parent is rejected.
                    val parent: TabLayout? = tab.parent
                    if (parent != null) {
                        val tabTitle: CharSequence? = parent.resources.getText(titleId)
                        // An existing content description is kept; the title fills it only when
                        // the title is non-empty.
                        if (TextUtils.isEmpty(tab.view.contentDescription) && !TextUtils.isEmpty(tabTitle)) {
                            tab.view.contentDescription = tabTitle
                        }
                        tab.text = tabTitle
                        tab.tag = t.id

                        // Only the first added tab is selected here, and the listener is attached
                        // afterwards, so this selection does not reach selectTab.
                        addTab(tab, tabCount == 0)
                    } else {
                        throw IllegalArgumentException("Tab not attached to a TabLayout")
                    }
                }
            }
            addOnTabSelectedListener(onTopTabBarItemSelectedListener)
        }

        configureTabs(tabs, initialTab)
    }

    fun onDestroyView() {
        currentFragment = null
        fragmentManager = null
        pages = null
    }

    /**
     * Pushes onto the current page's child stack with a back stack entry; the current page must be
     * a TabFragment.
     */
    fun openFragment(fragment: Fragment) {
        (currentFragment as TabFragment).replaceFragment(fragment, true)
    }

    fun hasTab(tab: ITab): Boolean {
        return tabs.contains(tab)
    }

    /**
     * Resets every TabFragment page, not just the visible one.
     */
    fun popAllTabsToRoot() {
        pages?.forEach { page ->
            if (page is TabFragment) {
                page.popToRoot()
            }
        }
    }

    fun checkTabBarState() {
        val bottomTabBar = bottomTabBar ?: return
        // first throws when no tab has the selected item id; if that tab is already current,
        // showTab pops it to root instead of switching.
        showTab(tabs.first { it.id == bottomTabBar.selectedItemId })
    }

    /**
     * Switch to a given tab.
     * @param tab The tab.
     */
    fun switchToTab(tab: ITab) {
        // Does nothing after onDestroyView, or for a tab not in tabs, because indexOf gives -1 and
        // getOrNull then returns null.
        fragmentManager?.let { fm ->
            val oldFragment = currentFragment

            val idx = tabs.indexOf(tab)
            val newFragment = pages?.getOrNull(idx) ?: return

            val transaction = fm.beginTransaction()
            if (oldFragment != null) {
                transaction.hide(oldFragment)
            }
            transaction.show(newFragment).commit()

            currentFragment = newFragment
            currentTab = tab

            if (newFragment is TabVisibility) {
                newFragment.onTabVisibilityChanged(true)
            }
            // The identity check keeps a page from being told it was hidden right after being
            // shown again.
            if (oldFragment is TabVisibility && oldFragment !== newFragment) {
                oldFragment.onTabVisibilityChanged(false)
            }
            updateTabBarIfNeeded(idx)
        }
    }

    private fun configureTabs(tabs: List<ITab>, initialTab: ITab) {
        val fm = fragmentManager ?: return

        val childFragments = fm.fragments
        // An empty manager gets freshly created pages; otherwise its existing fragments become the
        // pages, and the first non-hidden one is taken as current.
        pages = if (childFragments.isEmpty()) {
            createTabs(tabs)
        } else {
            childFragments.also { list ->
                if (currentFragment == null) {
                    currentFragment = list.firstOrNull { it.isHidden.not() }
                }
            }
        }

        // focus to known tab
        val tabId = (currentFragment as? TabFragment)?.tabId
        // A stored TabFragment's tabId takes precedence over initialTab; false makes showTab
        // switch even when that tab equals currentTab.
        if (tabId != null) {
            showTab(tabs.first { it.id == tabId }, false)
        } else {
            showTab(initialTab)
        }
    }

    /**
     * Each page wraps the tab's root fragment and is added and hidden in its own transaction, so
     * nothing shows until switchToTab.
     */
    private fun createTabs(tabs: List<ITab>): List<Fragment> {
        val fm = fragmentManager ?: return emptyList()
        return tabs.map {
            TabFragment.create(it.fragment(), it)
        }.also { newPages ->
            for (newFragment in newPages) {
                val transaction = fm.beginTransaction()
                transaction.add(containerId, newFragment)
                transaction.hide(newFragment).commit()
            }
        }
    }

    private fun popCurrentTabToRoot() {
        val fragment = currentFragment ?: return
        if (fragment is TabFragment) {
            fragment.popToRoot()
        }
    }

    /**
     * Returns false for an unknown id; the listener is told only after the page has been shown.
     */
    private fun selectTab(id: Int): Boolean {
        val tab = tabs.find { it.id == id }
        if (tab != null) {
            showTab(tab)
            tabSelectionListener?.onTabSelected(activity, tab)
            return true
        }
        return false
    }

    /**
     * Example: choosing B while B is current pops B to root; choosing A switches to A. With
     * allowPopToRoot false, a current tab is switched to again instead.
     */
    private fun showTab(tab: ITab, allowPopToRoot: Boolean = true) {
        if (tab == currentTab && allowPopToRoot) {
            popCurrentTabToRoot()
        } else {
            switchToTab(tab)
        }
    }

    /**
     * tabIndex comes from tabs.indexOf in switchToTab and was not -1, so tabs[tabIndex] is in
     * range.
     */
    private fun updateTabBarIfNeeded(tabIndex: Int) {
        topTabBar?.let { tabContent ->
            val topItemId: Int = tabs[tabIndex].id
            // Matches by tag because skipped tabs shift top positions.
            val position = (0 until tabContent.tabCount).firstOrNull { tabContent.getTabAt(it)?.tag == topItemId }
            if (position != null && tabContent.selectedTabPosition != position) {
                // The top listener stays attached, so this select re-enters selectTab with the tab
                // switchToTab has just made current.
                tabContent.getTabAt(position)?.select()
            }
        }

        bottomTabBar?.let { tabContent ->
            val itemId: Int = tabs[tabIndex].id
            if (tabContent.selectedItemId != itemId) {
                // Detaching around the assignment keeps this programmatic change from calling
                // selectTab and the selection listener.
                tabContent.setOnItemSelectedListener(null)
                tabContent.selectedItemId = itemId
                tabContent.setOnItemSelectedListener(onItemSelectedListener)
            }
        }
    }
}
