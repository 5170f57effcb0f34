/*
 * Hosts a swipeable pager of library tabs, choosing the layout from the configured navigation mode
 * and building a LibrarySwiperViewController once the view exists. Tab requests and "became
 * visible" signals that arrive before the controller exists are stored and replayed later, in
 * onViewCreated and onResume. The pager's coordinator behavior, a page-scroll listener and a
 * layout listener work together to keep a bottom-pinned view inside a page clear of the app bar's
 * offset. Top-bar margins follow window insets, and view-scoped subscriptions go into a bag that
 * is cleared with the view.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.iterator
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.common.utils.CompatUtils
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.SpecialTabConfig
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.groupIdOrDefault
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.frontSectionButtons
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.libraryswiper.LibrarySwiperViewController
import fi.selbenix.maggio.library.ui.libraryswiper.TabNavigationController
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout
import fi.selbenix.maggio.library.ui.view.ConfigurableScrollingViewBehavior
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller
import fi.selbenix.maggio.library.util.InsetsViewModel
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.UIUtils
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class LibrarySwiperFragment : Fragment(), TabVisibility {
    private val insetsViewModel: InsetsViewModel by activityViewModels()

    private val localeContext: LocaleContext = Provider.static.localeContext
    private val appLogoProvider: AppLogoProvider = AppLogoProvider()

    /**
     * Read from the arguments in onCreate. If it is null, createViewPagerViewController returns
     * null and no pages are built.
     */
    private var tabs: List<String>? = null

    private var appBar: AppBarLayout? = null

    private var viewPager: ViewPager? = null

    private var librarySwiperViewController: LibrarySwiperViewController? = null
    /**
     * Holds the tab id requested before the controller existed. A later request overwrites an
     * earlier one, and onViewCreated applies it once and then clears it.
     */
    private var pendingTabId: String? = null
    /**
     * Set when the fragment is reported visible while there is no controller yet. onResume replays
     * the visibility call, and the flag is cleared only once a controller receives it.
     */
    private var pendingOnTabDidBecomeVisible = false

    private val userProfile: UserProfile = Provider.static.userProfile

    /**
     * Runs as the header adjuster of ConfigurableScrollingViewBehavior, and only when
     * hideHeaderOnScroll is on. It walks the pager's direct children (its pages) and sets each
     * pinned view's bottom margin to the dependency's bottom edge, so a dependency whose bottom is
     * at 120 px gives a 120 px margin.
     */
    private fun adjustBottomPinnedViewBehavior(viewPager: ViewPager, dependency: View) {
        for (childView in viewPager) {
            val bottomPinnedView = findBottomPinnedView(childView) ?: continue
            val layoutParams =
                bottomPinnedView.layoutParams as? FrameLayout.LayoutParams
            layoutParams?.bottomMargin = dependency.bottom
            bottomPinnedView.layoutParams = layoutParams
        }
    }

    /*
        Some pages in viewpager may have a pinned bottom view - this is why we adjust this view if needed.
     */
    private fun adjustBottomPinnedViewMarginIfNeeded(): Boolean {
        // Any missing piece (pager, coordinator params or parent, app bar, pinned view or
        // FrameLayout params) makes the method report that nothing was adjusted.
        val viewPager = this.viewPager ?: return false
        val params = viewPager.layoutParams as? CoordinatorLayout.LayoutParams ?: return false
        val coordinatorLayout = viewPager.parent as? CoordinatorLayout ?: return false
        val appBar = this.appBar ?: return false
        // Searches the whole pager hierarchy and takes the first match, which can belong to any
        // page.
        val bottomPinnedView = findBottomPinnedView(viewPager) ?: return false
        val frameLayoutParams = bottomPinnedView.layoutParams as? FrameLayout.LayoutParams ?: return false
        // Acts only on a pinned view that is visible, already measured and bottom-gravity. A
        // hidden or zero-height view leaves the layout alone and returns false.
        if (bottomPinnedView.visibility == View.VISIBLE &&
                bottomPinnedView.height != 0 &&
                frameLayoutParams.gravity == Gravity.BOTTOM) {
            @Suppress("UNCHECKED_CAST")
            val behavior = params.behavior as? CoordinatorLayout.Behavior<View>
            // Replays the behavior's dependency callback with the current app bar, so the pager is
            // laid out again against the bar's present position.
            behavior?.onDependentViewChanged(coordinatorLayout, viewPager, appBar)
            return true
        }
        return false
    }

    /**
     * During a swipe a different page's pinned view can come on screen, so the margin is
     * re-checked on every scroll frame.
     */
    private val toolbarAdjustingPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            adjustBottomPinnedViewMarginIfNeeded()
        }

        override fun onPageSelected(position: Int) {}

        override fun onPageScrollStateChanged(state: Int) {}
    }

    private val onLayoutChangeListener = object : View.OnLayoutChangeListener {
        // Becomes true after an adjustment that returned true, so the next layout change is
        // skipped once.
        private var didJustModifyLayout = false

        // The flag skips the layout change that follows an adjustment, so the layout pass caused by
        // our own margin adjustment does not adjust again and loop forever.
        override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            if (!didJustModifyLayout) {
                didJustModifyLayout = adjustBottomPinnedViewMarginIfNeeded()
            } else didJustModifyLayout = false
        }
    }

    /**
     * Cleared in onDestroyView, so it can be used again for the next view, and disposed for good
     * in onDestroy.
     */
    private val disposeBag = CompositeDisposable()
    /**
     * Must run after the view exists, because it reads the root view. It returns null when the
     * fragment manager, context, tab list or root view is missing. Along the way it attaches both
     * listeners, installs the scrolling behavior and stores the pager and app bar for the margin
     * logic.
     */
    private fun createViewPagerViewController(viewPager: ViewPager, hideHeaderOnScroll: Boolean): LibrarySwiperViewController? {
        val fragmentManager = CompatUtils.getCompatFragmentManager(this) ?: return null
        val context = context ?: return null
        val tabs = tabs ?: return null
        val rootView = view ?: return null
        val appConfig = userProfile.appConfig
        // With no app config, three special-tab entries with a null value and zero are used.
        val specialTabsConfiguration = appConfig?.specialTabsConfiguration
                ?: SpecialTabsConfiguration(
                        SpecialTabConfig(null, 0),
                        SpecialTabConfig(null, 0),
                        SpecialTabConfig(null, 0)
                )
        val slidingTabLayout = rootView.findViewById<SlidingTabLayout>(R.id.m_sliding_tabs)
        val menuTabNavigator = rootView.findViewById<MenuTabNavigator>(R.id.m_tabs_menu_drawer)
        val appLogo = rootView.findViewById<ImageView>(R.id.m_app_logo)
        // Button navigation always places the logo on the left, whatever position is configured.
        val appLogoPosition = if (navigationMode() == NavigationMode.WITH_BUTTONS) {
            AppLogoPosition.LEFT
        } else {
            userProfile.appConfig?.appLogoPosition ?: AppLogoPosition.LEFT
        }

        // The controller calls this with its page adapter to build the tab navigation. The
        // navigation mode is read when the lambda runs, not when it is created.
        val tabNavigationControllerProvider: (LibraryPageAdapter) -> TabNavigationController = {
            LibraryPageScroller(viewPager, it)

            TabNavigationController(context, slidingTabLayout, menuTabNavigator, appLogo, LibraryPageScroller(viewPager, it), appLogoPosition, appLogoProvider, navigationMode())
        }

        viewPager.addOnPageChangeListener(toolbarAdjustingPageChangeListener)

        // Some pages in viewpager may have a pinned bottom view - this is why we adjust this view if needed.
        val layoutParams = (viewPager.layoutParams as? CoordinatorLayout.LayoutParams)?.also {
            // With hideHeaderOnScroll off, the behavior gets no adjuster and pinned margins are
            // handled only by the listeners.
            val headerAdjuster = if (hideHeaderOnScroll) {
                ({ dependency: View ->
                    adjustBottomPinnedViewBehavior(viewPager, dependency)
                })
            } else {
                null
            }
            it.behavior = ConfigurableScrollingViewBehavior(context, null, viewPager, headerAdjuster)
        }
        // Assigning the params again makes the pager use the newly installed behavior.
        viewPager.layoutParams = layoutParams
        val appBar = rootView.findViewById<AppBarLayout>(R.id.appbar)
        this.viewPager = viewPager
        this.appBar = appBar
        viewPager.addOnLayoutChangeListener(onLayoutChangeListener)

        // The layout must contain R.id.appbar, or the non-null assertion throws. The group id
        // comes from the arguments through groupIdOrDefault.
        return LibrarySwiperViewController(viewPager, appBar!!, localeContext, tabs, groupIdOrDefault(arguments?.getString(
                TAB_GROUP_NAME_KEY)), userProfile, fragmentManager, context, specialTabsConfiguration, tabNavigationControllerProvider)
    }

    private fun findBottomPinnedView(sourceView: View): View? {
        // The delete-items toolbar takes priority over the sticky container when both exist.
        return sourceView.findViewById(R.id.m_delete_items_toolbar) ?: sourceView.findViewById(R.id.m_sticky_view_container)
    }

    private fun navigationMode(): NavigationMode {
        // Falls back to AUTO when no app config is loaded.
        return userProfile.appConfig?.navigationMode ?: NavigationMode.AUTO
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        tabs = arguments?.getStringArrayList(TAB_IDS_KEY)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        val useCompactTabNavigator = resources.getBoolean(R.bool.m_use_compact_tab_navigator)

        // In AUTO mode, the compact layout is used only when the resource flag is true and a menu
        // logo drawable exists. For example, a true flag with no drawable gives the standard
        // swiper layout.
        val layout = when (navigationMode()) {
            NavigationMode.TABBED -> {
                R.layout.m_library_swiper
            }
            NavigationMode.MENU -> {
                R.layout.m_library_swiper_compact
            }
            NavigationMode.WITH_BUTTONS -> {
                R.layout.m_library_swiper_buttons
            }
            NavigationMode.AUTO -> {
                if (useCompactTabNavigator && appLogoProvider.appLogoDrawableForMenuTabNavigator != null) {
                    R.layout.m_library_swiper_compact
                } else {
                    R.layout.m_library_swiper
                }
            }
        }
        return inflater.inflate(layout, container, false)
    }

    override fun onDestroy() {
        disposeBag.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Only subscriptions are dropped here. The bag stays usable if the view is created again.
        disposeBag.clear()
        this.viewPager?.removeOnPageChangeListener(toolbarAdjustingPageChangeListener)
        // Releases the destroyed view's pager and app bar so the margin logic no longer sees them.
        viewPager = null
        appBar = null
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        librarySwiperViewController?.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Delivers a visibility signal that arrived before the controller was created.
        if (pendingOnTabDidBecomeVisible) {
            onTabVisibilityChanged(true)
        }
        librarySwiperViewController?.onResume()
    }

    override fun onTabVisibilityChanged(isVisible: Boolean) {
        if (isVisible) {
            // When the controller exists it is told directly and the flag is cleared. The elvis
            // branch runs only when the controller is null, and then it just records the pending
            // signal.
            librarySwiperViewController?.let { it.onSwiperDidAppear(); pendingOnTabDidBecomeVisible = false }
                ?: let { pendingOnTabDidBecomeVisible = true }
        } else {
            librarySwiperViewController?.onSwiperDidDisappear()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val appConfig = userProfile.appConfig
        // Missing config means the header never hides on scroll.
        val hideBarOnScroll = appConfig?.hideHeaderOnScroll ?: false
        val topBar = view.findViewById<ViewGroup?>(R.id.library_top_bar)
        topBar?.let {
            with(UIUtils) { it.enableHideBarOnScroll(hideBarOnScroll, true) }
        }
        if (navigationMode() == NavigationMode.WITH_BUTTONS) {
            val config = userProfile.appConfig?.topBarConfig

            // The button top bar is set up only in WITH_BUTTONS mode. Its miniplayer subscription
            // lives in the bag and ends when the view is destroyed.
            setupTopBarInView(
                view,
                config,
                config.frontSectionButtons(),
                TopBarTitleMode.Logo(userProfile.appConfig?.appLogoPosition ?: AppLogoPosition.LEFT),
            ).manageMiniplayer().disposeIn(disposeBag)
        }
        // Created here rather than in onCreateView, because the controller needs the inflated root
        // view.
        librarySwiperViewController = createViewPagerViewController(view.findViewById(R.id.m_viewpager), hideBarOnScroll)
        // Applies a tab requested before the view existed, then forgets it so it is not applied
        // twice.
        pendingTabId?.let { librarySwiperViewController?.showTab(it) }
        pendingTabId = null
        // Runs for the view's lifecycle. Each emission sets the top bar's top margin to the inset,
        // for example a 24 px status bar gives a 24 px margin. It assumes the layout contains
        // library_top_bar.
        insetsViewModel.insets.onEach { insets ->
            val layoutParams = topBar!!.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = insets.top
            topBar.layoutParams = layoutParams
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /** Shows the tab of this group with this id, once the pages exist. */
    fun showTab(tabId: String) {
        // Called again before the view exists, it replaces any earlier pending id.
        librarySwiperViewController?.showTab(tabId) ?: run { pendingTabId = tabId }
    }

    companion object {
        private const val TAB_IDS_KEY = "TAB_IDS_KEY"
        private const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"

        /**
         * Stores the tab ids and the optional group name in the arguments. A null group name is
         * later resolved by groupIdOrDefault.
         */
        fun create(tabs: ArrayList<String>, groupName: String?): LibrarySwiperFragment {
            val fragment = LibrarySwiperFragment()
            val arguments = Bundle()
            arguments.putStringArrayList(TAB_IDS_KEY, tabs)
            arguments.putString(TAB_GROUP_NAME_KEY, groupName)
            fragment.arguments = arguments
            return fragment
        }
    }
}
