/*
 * Turns the tab groups into bottom navigation items whose item ids equal the group indexes. It
 * switches groups by hiding one fragment and showing or adding another. Each group fragment is
 * tagged with its index, so it is found again by tag rather than held in a field. shownIndex and
 * the item-selected listener are the shared state. showTab and showProduct first resolve a group
 * index and then go through showGroup. Construction configures the bar and shows group 0 at once.
 */
package fi.selbenix.maggio.library.ui

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.onDidNavigateToAppTab
import fi.selbenix.maggio.library.localnews.LocalNews3000Fragment
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.groupIdOrDefault
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import fi.selbenix.maggio.library.ui.view.styles.typefaceFromName

/**
 * The library's bottom tabs: one per tab group of the appconfig (all tabs in one group when it
 * has none). A group is a pager of its tabs (LibrarySwiperFragment), or the user's own local news
 * for an editable group. Only the group shown is visible; the others keep their state.
 */
class LibraryViewController(
    private val activity: AppCompatActivity,
    private val fragmentManager: FragmentManager,
    private val bottomNavigationView: BottomNavigationView,
    private val bottomTabBarConfiguration: BottomTabBarConfiguration,
    private val tabConfigurations: List<TabConfiguration>,
    tabGroups: List<TabGroupConfig>?,
    private val showIssuesBadge: Boolean,
) {
    /**
     * name identifies the group to its fragment and to analytics; title is the item's label.
     */
    private class Group(val name: String, val title: String, val tabIds: List<String>, val type: TabGroupConfig.Type, val icon: String?)

    private val groups: List<Group> = tabGroups?.takeIf { it.isNotEmpty() }?.map {
        Group(it.name, it.title ?: it.name, it.tabIds.orEmpty(), it.type, it.icon)
    } ?: listOf(Group(groupIdOrDefault(null), "", tabConfigurations.map { it.identifier }, TabGroupConfig.Type.TABS, null))

    /**
     * -1 means nothing is shown yet; tag "library-group--1" is never added, so the first showGroup
     * hides nothing.
     */
    private var shownIndex = -1

    /**
     * Returning true lets the bar mark the tapped item as selected.
     */
    private val listener = NavigationBarView.OnItemSelectedListener { item ->
        showGroup(item.itemId)
        true
    }

    /**
     * The menu and listener must exist before showGroup(0) selects item 0.
     */
    init {
        configureBottomBar()
        showGroup(0)
    }

    private fun configureBottomBar() {
        val context = activity
        val menu = bottomNavigationView.menu
        menu.clear()
        // Without an asset pack, or with a group that has no icon, the default archive icon is
        // used.
        val assetPack = Provider.static.assetPackProvider.assetPack
        // Item id and order are the group index, which showGroup and the badge lookup rely on.
        groups.forEachIndexed { index, group ->
            menu.add(0, index, index, group.title).icon = group.icon?.let { assetPack?.getDrawable("$it.png") }
                ?: ResourcesCompat.getDrawable(context.resources, R.drawable.ic_archive_black_24dp, null)
        }
        bottomNavigationView.visibility = if (groups.size > 1) View.VISIBLE else View.GONE
        with(bottomTabBarConfiguration) {
            backgroundColor?.let { bottomNavigationView.background = ColorDrawable(it.colorForCurrentTheme(context)) }
            val active = activeIconColor?.colorForCurrentTheme(context)
            val inactive = inactiveIconColor?.colorForCurrentTheme(context)
            // Tinting needs both colors. The checked state is listed first, since a ColorStateList
            // takes the first matching entry, and the empty state set matches all others.
            if (active != null && inactive != null) {
                val colors = ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                    intArrayOf(active, inactive),
                )
                bottomNavigationView.itemIconTintList = colors
                bottomNavigationView.itemTextColor = colors
            }
            if (hideTitles) bottomNavigationView.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_UNLABELED
            fontName?.let { name ->
                val typeface: Typeface = typefaceFromName(name)
                // Posted so that the item views exist when applyTypeface walks the view tree;
                // fontSize null keeps the size.
                bottomNavigationView.post { applyTypeface(bottomNavigationView, typeface, fontSize) }
            }
        }
        // The e-editions group is marked while editions are shown, so the user finds them.
        if (showIssuesBadge) {
            // The badge goes on the first group holding a tab with mainProductTags; when none
            // matches (-1), no badge is added.
            groups.indexOfFirst { group -> group.tabIds.any { id -> tabConfigurations.any { it.identifier == id && it.mainProductTags != null } } }
                .takeIf { it >= 0 }
                ?.let { bottomNavigationView.getOrCreateBadge(it).isVisible = true }
        }
        bottomNavigationView.setOnItemSelectedListener(listener)
    }

    private fun applyTypeface(view: View, typeface: Typeface, size: Float?) {
        if (view is android.widget.TextView) {
            view.typeface = typeface
            size?.let { view.textSize = it }
        } else if (view is android.view.ViewGroup) {
            for (i in 0 until view.childCount) applyTypeface(view.getChildAt(i), typeface, size)
        }
    }

    private fun tagOf(index: Int) = "library-group-$index"

    /**
     * Lookup by tag finds fragments the fragment manager restored, so they are reused instead of
     * added twice.
     */
    private fun fragmentOf(index: Int): Fragment? = fragmentManager.findFragmentByTag(tagOf(index))

    private fun showGroup(index: Int) {
        // Reselecting the shown group, or an index outside the groups, does nothing.
        if (index == shownIndex || index !in groups.indices) return
        val transaction = fragmentManager.beginTransaction()
        val previous = fragmentOf(shownIndex)
        previous?.let { transaction.hide(it) }
        val group = groups[index]
        val existing = fragmentOf(index)
        val fragment = existing ?: when (group.type) {
            TabGroupConfig.Type.EDITABLE_FEED -> LocalNews3000Fragment.create(group.name)
            TabGroupConfig.Type.TABS -> LibrarySwiperFragment.create(ArrayList(group.tabIds), group.name)
        }
        if (existing == null) transaction.add(R.id.m_library_content_view, fragment, tagOf(index)) else transaction.show(fragment)
        // Committed now so that showTab can reach the fragment right after. Allowing state loss
        // keeps a switch after the state is saved from throwing.
        transaction.commitNowAllowingStateLoss()
        (previous as? TabVisibility)?.onTabVisibilityChanged(false)
        (fragment as? TabVisibility)?.onTabVisibilityChanged(true)
        shownIndex = index
        onDidNavigateToAppTab(group.name)
        // The listener is detached while the selection is set in code, so it does not call
        // showGroup again.
        if (bottomNavigationView.selectedItemId != index) {
            bottomNavigationView.setOnItemSelectedListener(null)
            bottomNavigationView.selectedItemId = index
            bottomNavigationView.setOnItemSelectedListener(listener)
        }
    }

    /** Shows the group holding the tab and the tab in it. */
    fun showTab(tabConfigurationId: String) {
        // A tab that is in no group is ignored.
        val index = groups.indexOfFirst { tabConfigurationId in it.tabIds }.takeIf { it >= 0 } ?: return
        showGroup(index)
        (fragmentOf(index) as? LibrarySwiperFragment)?.showTab(tabConfigurationId)
    }

    /**
     * Shows the tab of the e-editions of this product; the callback tells whether there is one.
     */
    fun showProduct(productTag: String, editionId: String?, callback: (Boolean) -> Unit) {
        // Main product tags are searched first, then product tags, then springboard tags: a tag
        // present as a main tag of tab B and a product tag of tab A opens B.
        val tab = tabConfigurations.firstOrNull { productTag in it.mainProductTags.orEmpty() }
            ?: tabConfigurations.firstOrNull { productTag in it.productTags.orEmpty() }
            ?: tabConfigurations.firstOrNull { productTag in it.springboardConfig?.productTags.orEmpty() }
        // The callback reports false and nothing changes when no tab carries the tag.
        if (tab == null) {
            callback(false)
            return
        }
        showTab(tab.identifier)
        callback(true)
    }

    /**
     * Detaching the listener keeps later taps from starting fragment transactions after the view
     * is gone.
     */
    fun onDestroyView() {
        bottomNavigationView.setOnItemSelectedListener(null)
    }
}
