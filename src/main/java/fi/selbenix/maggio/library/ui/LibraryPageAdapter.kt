/*
 * Turns an array of tab configurations into the pages of a fragment pager and into the tab-bar
 * data that `tabTitleProvider` exposes. `setTabConfigurations` stores the regular and special-tab
 * configuration and refreshes the pager; until it is first called, `tabConfigurations` is null and
 * the adapter reports zero pages. `getItem` asks `createFragment` to build each page, choosing the
 * fragment type from the tab's identifier and fields, and records the result in
 * `registeredFragments` until `destroyItem` drops it. After a refresh, `getItemPosition(Any)`
 * tells the pager which existing fragments still fit their position. Titles, tab views and pinning
 * groups are all read from the same two configuration fields.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.News3000Fragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.editions.bookmarks.EditionBookmarksFragment
import fi.selbenix.maggio.library.ui.editions.downloads.DownloadedEditionsFragment
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsFragment
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsFragmentConfig
import fi.selbenix.maggio.library.ui.editions.product.EditionsProductFragment
import fi.selbenix.maggio.library.ui.editions.springboard.EditionsSpringboardFragment
import fi.selbenix.maggio.library.ui.tabs.TabGroup
import fi.selbenix.maggio.library.ui.tabs.TabTitleProvider
import fi.selbenix.maggio.library.util.LocaleContext
import java.util.Arrays

class LibraryPageAdapter(
    private val localeContext: LocaleContext,
    fm: FragmentManager,
    private val context: Context,
    private val listener: Callbacks,
    private val groupId: String,
    private var isEditionsEnabled: Boolean
) :
    FragmentStatePagerAdapter(fm) {

    /**
     * Tab-bar view of this adapter; every method delegates to the adapter, so it changes whenever
     * `setTabConfigurations` replaces the configuration.
     */
    val tabTitleProvider = object : TabTitleProvider {
        override val count: Int
            get() = this@LibraryPageAdapter.count

        override fun getTitle(index: Int): String {
            return getPageTitle(index).toString()
        }
        override fun getTitleView(index: Int): View {
            return getViewForIndex(index)
        }

        override fun getTabGroup(index: Int): TabGroup {
            // Special tabs default to right pinning
            return if (positionIsBookmarks(index)) {
                // Pinning codes go through `pinningToTabGroup`, so a missing special-tab entry
                // falls back to 2, which is the right-hand group.
                pinningToTabGroup(specialTabConfigurations?.bookmarks?.pinning ?: 2)
            } else if (positionIsDownloads(index)) {
                pinningToTabGroup(specialTabConfigurations?.downloads?.pinning ?: 2)
            } else if (positionIsSettings(index)) {
                pinningToTabGroup(specialTabConfigurations?.settings?.pinning ?: 2)
            } else {
                val tabConfig = tabConfigurations
                // A regular tab with no configuration, or an index past the array, is placed in
                // the centre group.
                if (tabConfig == null || index >= tabConfig.size) {
                    TabGroup.TAB_GROUP_CENTER
                } else pinningToTabGroup(tabConfig[index].pinning)
            }
        }
    }

    /**
     * Lets `setTabConfigurations` tell the first configuration apart from later replacements, so
     * the listener is never told of a change on the first call.
     */
    private var firstTabsSet = true
    private var tabConfigurations: Array<TabConfiguration>? = null
    private var specialTabConfigurations: SpecialTabsConfiguration? = null
    /**
     * Live page fragments keyed by pager position, filled by `getItem` and cleared by
     * `destroyItem`.
     */
    private val registeredFragments = SparseArray<Fragment>()
    private var itemIdentifierStart: Int = 0 // increment when tab configurations change

    /**
     * Linear scan by identifier; it returns POSITION_NONE when nothing matches or no configuration
     * has been set, so callers must check for it before using the value as an index.
     */
    fun getItemPosition(tabIdentifier: String): Int {
        val tabConfig = tabConfigurations ?: return POSITION_NONE
        for (index in tabConfig.indices) {
            if (tabIdentifier == tabConfig[index].identifier) {
                return index
            }
        }
        return POSITION_NONE
    }

    /**
     * Called by the pager after `notifyDataSetChanged`: a returned index keeps the fragment at
     * that page, while POSITION_NONE makes the pager destroy it and call `getItem` again.
     */
    override fun getItemPosition(fragment: Any): Int {
        if (fragment is SettingsPageFragment) {
            // Special pages are found by their reserved identifier, so a settings page moved from
            // index 4 to index 2 keeps its fragment and reports 2.
            return indexOfFragmentById("_settings_")
        }
        if (fragment is EditionBookmarksFragment) {
            return indexOfFragmentById("_bookmarks_")
        }
        if (fragment is DownloadedEditionsFragment) {
            return indexOfFragmentById("_downloads_")
        }

        // Could really be anything at this point and may fail at runtime
        val tabConfig = tabConfigurations ?: return POSITION_NONE
        if (tabConfig.isEmpty()) {
            Log.warn("asked for position of ProductsFragment when no products loaded?, fragment: $fragment")
            return POSITION_NONE
        }
        // The blank fallback page is always recreated. Any other fragment type is rejected with an
        // exception instead of being given a position.
        if (fragment !is TabConfigEquality) {
            if (fragment.javaClass == Fragment::class.java) {
                return POSITION_NONE
            }
            throw IllegalStateException("Fragment type not supported")
        }

        // The fragment's stored position is checked against the configuration now at that index,
        // so a fragment whose tab has shifted elsewhere is recreated rather than moved.
        val position = fragment.position
        if (position >= tabConfig.size) {
            Log.warn("Fragment does not have an associated tab configuration")
            return POSITION_NONE
        }
        return if (fragment.matches(tabConfig[position])) {
            position
        } else {
            POSITION_NONE
        }
    }

    /**
     * Identifier checks come first. After them, the first matching field wins in this order: main
     * product tags, news flag, URL content, product tags, springboard config. For example, a tab
     * with both `mainProductTags` and `productTags` becomes a latest-editions page. Null means no
     * field matched.
     */
    private fun createFragment(position: Int): Fragment? {
        val hasBookmarks = positionIsBookmarks(position)
        val hasDownloads = positionIsDownloads(position)
        val hasSettings = positionIsSettings(position)
        if (hasBookmarks) {
            return makeBookmarks()
        } else if (hasDownloads) {
            return makeDownloads()
        } else if (hasSettings) {
            return SettingsPageFragment.newInstance()
        }

        // With no configuration set, no page can exist. Otherwise `position` has to be inside the
        // array, because it is used as an index.
        val tabConfig = tabConfigurations ?: return null
        val tab = tabConfig[position]

        val tabProductTags = tab.mainProductTags
        return if (tabProductTags != null) {
            makeLatestIssuesFragment(position, tab)
        } else if (tab.isNewsTab) {
            News3000Fragment.newInstance(position, tab.newsFeedConfig, groupId, tab.name)
        } else {
            val url = tab.urlContent
            if (url != null) {
                val decorator = UrlAnalyticsDecoratorHolder.decorator()
                // The URL is passed through the analytics decorator when one is registered; with
                // no decorator, or a null result, the plain URL string is used.
                val decoratedUrl = decorator?.decorateUrl(url.url.toString()) ?: url.url.toString()
                return WebFragment.createWebFragment(
                    decoratedUrl,
                    position,
                    NavigationSource.SectionFront(tab.name),
                    false,
                    url.tokenFragmentKey,
                    url.requestToken
                )
            }
            val productTags = tab.productTags
            if (productTags != null) {
                makeProductFragment(position, productTags)
            } else {
                val springboardConfig = tab.springboardConfig
                if (springboardConfig != null) {
                    makeSpringboardFragment(position, tabConfig, springboardConfig)
                } else {
                    null
                }
            }
        }
    }

    /**
     * Read from the provider on every access, so each tab view uses the asset pack current at that
     * moment.
     */
    private val assetPack: AssetPack?
        get() = Provider.static.assetPackProvider.assetPack

    /**
     * For each springboard tag in order, this takes only the first tab whose product tags contain
     * it, and tags with no such tab are dropped. With tags [a, b] and one tab holding {a, b}, that
     * tab is added twice, once per tag.
     */
    private fun getSpringboardTabs(
        springboardConfig: SpringboardConfig,
        tabConfig: Array<TabConfiguration>
    ): List<SpringboardTab> {

        val springboardTabs = mutableListOf<SpringboardTab>()
        for (springboardTag in springboardConfig.productTags) {
            for (tab in tabConfig) {
                val tabProductTags = tab.productTags
                if (tabProductTags != null && springboardTag in tabProductTags) {
                    springboardTabs.add(SpringboardTab(tab.identifier, tabProductTags))
                    break
                }
            }
        }

        return springboardTabs
    }

    /**
     * Special tabs with a configured title get a bare TextView, and without a title an icon from
     * the asset pack, falling back to the bundled drawable. Regular tabs always get a TextView. No
     * text is set here.
     */
    private fun getViewForIndex(index: Int): View {
        val resources = context.resources
        val tabView: View =
            if (positionIsBookmarks(index)) {
                val title = specialTabConfigurations?.bookmarks?.title
                if (title != null) {
                    TextView(context)
                } else {
                    val imageView = ImageView(context)
                    imageView.setImageDrawable(
                        assetPack?.getDrawable("bookmark-tabbar-icon.png")
                            ?: ResourcesCompat.getDrawable(
                                resources,
                                R.drawable.ic_bookmark_black_24dp,
                                null
                            )
                    )
                    imageView
                }
            } else if (positionIsDownloads(index)) {
                val title = specialTabConfigurations?.downloads?.title
                if (title != null) {
                    TextView(context)
                } else {
                    val imageView = ImageView(context)
                    imageView.setImageDrawable(
                        assetPack?.getDrawable("archive-tabbar-icon.png")
                            ?: ResourcesCompat.getDrawable(
                                resources,
                                R.drawable.ic_archive_black_24dp,
                                null
                            )
                    )
                    imageView
                }
            } else if (positionIsSettings(index)) {
                val title = specialTabConfigurations?.settings?.title
                if (title != null) {
                    TextView(context)
                } else {
                    val imageView = ImageView(context)
                    imageView.setImageDrawable(
                        assetPack?.getDrawable("settings-tabbar-icon.png")
                            ?: ResourcesCompat.getDrawable(
                                resources,
                                R.drawable.ic_settings_black_24dp,
                                null
                            )
                    )
                    imageView
                }
            } else {
                TextView(context)
            }
        return tabView
    }

    /**
     * `indexOfFirst` gives -1 when nothing matches, but a pager reads -1 as POSITION_UNCHANGED, so
     * it is mapped to POSITION_NONE here.
     */
    private fun indexOfFragmentById(id: String): Int {
        val tabConfig = tabConfigurations ?: return POSITION_NONE
        val index = tabConfig.indexOfFirst { it.identifier == id }
        return if (index == -1) {
            POSITION_NONE
        } else {
            index
        }
    }

    /**
     * Bookmarks, downloads, latest-editions, product and springboard pages all throw when editions
     * are disabled; settings, news and web pages do not need it.
     */
    private fun makeBookmarks(): Fragment {
        if (!isEditionsEnabled) {
            throw IllegalStateException("Editions SDK is not enabled")
        }
        return EditionBookmarksFragment()
    }

    private fun makeDownloads(): Fragment {
        if (!isEditionsEnabled) {
            throw IllegalStateException("Editions SDK is not enabled")
        }
        return DownloadedEditionsFragment()
    }

    private fun makeLatestIssuesFragment(
        position: Int,
        tab: TabConfiguration
    ): Fragment {
        if (!isEditionsEnabled) {
            throw IllegalStateException("Editions SDK is not enabled")
        }

        // Secondary and additional tags stay null when absent instead of becoming empty lists.
        val productTags = tab.mainProductTags.toList()
        val flyerProductTags = tab.secondaryProductTags?.toList()
        val additionalProductTags = tab.publishDateAdditionalSecondaryProductTags?.toList()
        val publishDateTimezone = tab.publishDateTimezone
        return LatestEditionsFragment.newInstance(
            LatestEditionsFragmentConfig(productTags, flyerProductTags, additionalProductTags, publishDateTimezone), position
        )
    }

    private fun makeProductFragment(
        position: Int,
        productTags: Array<String>
    ): Fragment {
        if (!isEditionsEnabled) {
            throw IllegalStateException("Editions SDK is not enabled")
        }
        return EditionsProductFragment.newInstance(productTags, position)
    }

    private fun makeSpringboardFragment(
        position: Int,
        tabConfigurations: Array<TabConfiguration>,
        springboardConfig: SpringboardConfig
    ): Fragment {
        // The springboard tabs are gathered from the full configuration array, not just this tab,
        // so they can refer to any product tab in the pager.
        val springboardTabs = getSpringboardTabs(springboardConfig, tabConfigurations)
        if (!isEditionsEnabled) {
            throw IllegalStateException("Editions SDK is not enabled")
        }
        return EditionsSpringboardFragment.newInstance(springboardConfig, springboardTabs, position)
    }

    /**
     * Maps 0 to centre, 1 to left and 2 to right; any other code falls back to centre.
     */
    private fun pinningToTabGroup(pinning: Int): TabGroup {
        return when (pinning) {
            0 -> TabGroup.TAB_GROUP_CENTER
            1 -> TabGroup.TAB_GROUP_LEFT
            2 -> TabGroup.TAB_GROUP_RIGHT
            else -> TabGroup.TAB_GROUP_CENTER
        }
    }

    private fun positionIsBookmarks(position: Int): Boolean {
        return positionIsId(position, "_bookmarks_")
    }

    private fun positionIsDownloads(position: Int): Boolean {
        return positionIsId(position, "_downloads_")
    }

    /**
     * Returns false when no configuration is set or the array is empty; otherwise `position` must
     * be below the array size, because it is indexed directly.
     */
    private fun positionIsId(position: Int, id: String): Boolean {
        val tabConfig = tabConfigurations ?: return false
        if (tabConfig.isEmpty()) {
            return false
        }
        return tabConfig[position].identifier == id
    }

    private fun positionIsSettings(position: Int): Boolean {
        return positionIsId(position, "_settings_")
    }

    /**
     * Refreshes the pager and ignores the IllegalStateException that `notifyDataSetChanged` may
     * throw, so callers never see that failure.
     */
    fun clear() {
        try {
            notifyDataSetChanged()
        } catch (_: IllegalStateException) {
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The entry is removed only after the base class has detached the fragment, so
        // `getFragmentAt` returns null for destroyed pages.
        super.destroyItem(container, position, `object`)
        registeredFragments.remove(position)
    }

    /**
     * Special pages are entries in the same array, so the count covers them too.
     */
    override fun getCount(): Int {
        val tabConfig = tabConfigurations ?: return 0
        return tabConfig.size
    }

    fun getFragmentAt(position: Int): Fragment? {
        return registeredFragments.get(position)
    }

    /**
     * Only real fragments are registered. The blank fallback is never stored, and
     * `getItemPosition` answers POSITION_NONE for it, so it is rebuilt on the next refresh.
     */
    override fun getItem(position: Int): Fragment {
        val fragment = createFragment(position)
        if (fragment != null) {
            registeredFragments.put(position, fragment)
        }
        return fragment ?: Fragment()
    }

    override fun getPageTitle(position: Int): CharSequence {
        val title: String?
        if (positionIsBookmarks(position)) {
            // A configured title wins; otherwise the localized default is used, and for settings
            // that is the menu title string.
            return specialTabConfigurations?.bookmarks?.title
                ?: localeContext.getString(R.string.ui_tab_title_bookmarks)
        } else if (positionIsDownloads(position)) {
            return specialTabConfigurations?.downloads?.title
                ?: localeContext.getString(R.string.ui_tab_title_downloads)
        } else if (positionIsSettings(position)) {
            return specialTabConfigurations?.settings?.title
                ?: localeContext.getString(R.string.ui_menu_title_settings)
        } else {
            val tabConfig = tabConfigurations ?: return ""
            // Out-of-range positions, including negative ones, are logged and given an empty title
            // instead of throwing.
            if (position < 0 || position >= tabConfig.size) {
                Log.error("Postion out of tabConfigurations bound")
                return ""
            }
            if (tabConfig.isEmpty()) { // Empty shows blank tabs
                return ""
            }
            // A tab with a null name ends up with an empty title below.
            title = tabConfig[position].name
        }
        return title ?: ""
    }

    fun setTabConfigurations(tabConfigurations: Array<TabConfiguration>, specialTabConfigurations: SpecialTabsConfiguration) {
        // `Arrays.equals` compares element by element, so a new but equal array does not count as
        // a change. A null previous array compared with any new array counts as different.
        val isDifferent =
            !Arrays.equals(this.tabConfigurations, tabConfigurations) || this.specialTabConfigurations != specialTabConfigurations
        // Read before the field is replaced, because afterwards only the new size would be
        // available.
        val previousSize = this.tabConfigurations?.size ?: 0
        if (isDifferent) {
            itemIdentifierStart += previousSize
        }
        this.tabConfigurations = tabConfigurations
        this.specialTabConfigurations = specialTabConfigurations
        // The pager is refreshed even when nothing differs, so `getItemPosition` runs on every
        // call.
        notifyDataSetChanged()
        // The first call always reports false. After that, an identical configuration reports
        // false and a changed one reports true.
        listener.onPagesChanged(if (isDifferent && !firstTabsSet) true else false)
        firstTabsSet = false
    }

    /**
     * Implemented by the owner of the adapter to hear when `setTabConfigurations` has replaced the
     * pages.
     */
    interface Callbacks {
        fun onPagesChanged(tabConfigurationChanged: Boolean)
    }
}
