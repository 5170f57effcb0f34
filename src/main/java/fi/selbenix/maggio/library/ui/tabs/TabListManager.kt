/*
 * Turns a RecyclerView into the drawer of a DrawerLayout that lists the tabs. Construction
 * installs the group-spacing decoration, the adapter and a drawer listener, then locks the drawer
 * closed. The drawer therefore opens only through openDrawer, and swiping is unlocked only while
 * it is open, so the user can swipe it shut. Tapping an entry calls the callback and then closes
 * the drawer.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.R

/**
 * listView is itself the drawer child: the open, close and isDrawerOpen calls all take it as the
 * drawer view.
 */
class TabListManager(
    private val listView: RecyclerView,
    private val drawerLayout: DrawerLayout,
    private val tabTitleProvider: TabTitleProvider,
    layoutInflater: LayoutInflater,
    private val callback: (Int) -> Unit,
) : DrawerLayout.DrawerListener {

    /**
     * A row tap first reports the index, so the pager can start moving, and then closes the
     * drawer.
     */
    private val listAdapter: TabListAdapter = TabListAdapter(tabTitleProvider, layoutInflater) { tabIndex ->
        callback(tabIndex)
        closeDrawer()
    }

    init {
        // The list view may be reused by a later manager. Replacing the earlier decoration keeps
        // group spacing from stacking and uses this manager's titles.
        while (listView.itemDecorationCount > 0) listView.removeItemDecorationAt(0)
        if (listView.itemDecorationCount == 0) {
            listView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    val index = parent.getChildAdapterPosition(view)

                    // Extra spacing after the last entry of each tab group.
                    if (index < tabTitleProvider.count - 1) {
                        val tabGroup = tabTitleProvider.getTabGroup(index)
                        // Groups are compared by identity, so two equal but distinct group objects
                        // count as different groups.
                        if (tabGroup !== tabTitleProvider.getTabGroup(index + 1)) {
                            outRect.bottom = parent.context.resources
                                .getDimension(R.dimen.m_list_news_toc_vertical_group_spacing_margin).toInt()
                        } else {
                            // Reset explicitly, because the same Rect is evaluated for every
                            // child.
                            outRect.bottom = 0
                        }
                    }
                }
            })
        }

        listView.adapter = listAdapter
        drawerLayout.addDrawerListener(this)
        // Starts locked closed, so an edge swipe cannot open the drawer.
        setAllowSwipe(false)
    }

    fun openDrawer(tabIndex: Int) {
        // Scrolls before opening, so the current tab is visible as the drawer slides in.
        listView.scrollToPosition(tabIndex)

        if (!drawerLayout.isDrawerOpen(listView)) {
            drawerLayout.openDrawer(listView)
        }
    }

    private fun closeDrawer() {
        if (drawerLayout.isDrawerOpen(listView)) {
            drawerLayout.closeDrawer(listView)
        }
    }

    private fun setAllowSwipe(allowSwipe: Boolean) {
        if (allowSwipe) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }

    /**
     * Locks again on close, so the drawer can only be reopened through openDrawer.
     */
    override fun onDrawerClosed(drawerView: View) {
        setAllowSwipe(false)
    }

    /**
     * Unlocks while open, so the user can swipe the drawer closed.
     */
    override fun onDrawerOpened(drawerView: View) {
        setAllowSwipe(true)
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
    }

    override fun onDrawerStateChanged(newState: Int) {
    }
}
