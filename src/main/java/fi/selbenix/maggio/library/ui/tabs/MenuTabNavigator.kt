/*
 * Shows the current tab in a toolbar and lists every tab in a side drawer. The first tab shows the
 * app logo and the other tabs show their text titles. The views are looked up in onFinishInflate,
 * so every setter that touches a view must run after inflation. setViewPager adds a page listener
 * that refreshes the title. setTabTitleProvider builds a TabListManager whose row clicks move the
 * pager, and binds the menu button to open the drawer. setAppLogo must run before setTheme for its
 * colorize flag to apply, and before a title refresh for the logo to appear.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager.widget.ViewPager.OnPageChangeListener
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener

/**
 * Acts both as the DrawerLayout that hosts the tab list drawer and as the TabNavigator that the
 * host configures.
 */
class MenuTabNavigator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : DrawerLayout(context, attrs, defStyleAttr), TabNavigator {
    /**
     * These lateinit views are assigned only in onFinishInflate, so reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tabTitleView: TextView
    private lateinit var tabTitleImageView: ImageView
    /**
     * Assigned only by setTabTitleProvider, which also registers the menu click that reads it, so
     * that click never sees it unset.
     */
    private lateinit var tabListManager: TabListManager
    private lateinit var tabsListView: RecyclerView
    private lateinit var menuButton: ImageButton
    private lateinit var toolbar: View

    /**
     * Stays null until setViewPager runs; until then, calls that need a pager either do nothing or
     * fall back to tab 0.
     */
    private var viewPager: ViewPager? = null
    private var tabTitleProvider: TabTitleProvider? = null
    private var topScrollListener: TapToScrollToTopListener? = null
    private var appLogo: Drawable? = null
    /**
     * Read only by setTheme, so a change made after setTheme has no effect until setTheme runs
     * again.
     */
    private var colorizeAppLogo: Boolean = false


    // The first tab shows the app logo, the others show their title text.
    private fun showTitle(position: Int) {
        if (position == 0) {
            tabTitleImageView.visibility = View.VISIBLE
            tabTitleView.visibility = View.GONE
            tabTitleImageView.setImageDrawable(appLogo)
        } else {
            // Without a title provider, a non-first tab leaves both title views exactly as they
            // were.
            val tabTitleProvider = tabTitleProvider ?: return
            tabTitleImageView.visibility = View.GONE
            tabTitleView.visibility = View.VISIBLE
            tabTitleView.text = tabTitleProvider.getTitle(position)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        toolbar = findViewById(R.id.library_top_bar)
        menuButton = findViewById(R.id.m_tabs_toc_button)
        tabsListView = findViewById(R.id.m_tabs_toc_list_view)
        tabTitleView = findViewById(R.id.m_tab_title_view)
        tabTitleImageView = findViewById(R.id.m_tab_title_image_view)
        // Tapping the title or the logo forwards to the scroll-to-top listener, and does nothing
        // when no listener is set.
        tabTitleView.setOnClickListener {
            topScrollListener?.onTapToScrollToTop()
        }
        tabTitleImageView.setOnClickListener {
            topScrollListener?.onTapToScrollToTop()
        }
        tabsListView.layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
    }

    /**
     * Stores both values but updates no view; the logo is shown on the next showTitle(0), and
     * colorize is used on the next setTheme.
     */
    fun setAppLogo(appLogo: Drawable, colorize: Boolean) {
        this.colorizeAppLogo = colorize

        this.appLogo = appLogo
    }

    override fun setOnPageChangeListener(onPageChangeListener: OnPageChangeListener) {
        // Adds the listener alongside any existing ones rather than replacing them, and has no
        // effect if setViewPager has not run yet.
        viewPager?.addOnPageChangeListener(onPageChangeListener)
    }

    override fun setTabTitleProvider(tabTitleProvider: TabTitleProvider) {
        this.tabTitleProvider = tabTitleProvider
        // Each call builds a new manager over the same list view; that manager's init drops the
        // old decoration and installs its own adapter.
        tabListManager = TabListManager(
            tabsListView,
            this,
            tabTitleProvider,
            LayoutInflater.from(context),
        ) { tabIndex -> viewPager?.setCurrentItem(tabIndex, true) }
        menuButton.setOnClickListener {
            // Opens the drawer scrolled to the current page, or to tab 0 when there is no pager.
            tabListManager.openDrawer(viewPager?.currentItem ?: 0)
        }
        // Shows the title for the page already selected, without waiting for a page change.
        showTitle(viewPager?.currentItem ?: 0)
    }

    override fun setTapToScrollToTopListener(listener: TapToScrollToTopListener) {
        topScrollListener = listener
    }

    override fun setTheme(theme: TabNavigatorTheme) {
        toolbar.setBackgroundColor(theme.backgroundColor)
        menuButton.setColorFilter(theme.selectedIndicatorColor)
        tabTitleView.setTextColor(theme.selectedItemTitleStyle.color.colorForCurrentTheme(context))
        tabTitleView.typeface = theme.selectedItemTitleStyle.typeface
        tabTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.selectedItemTitleStyle.textSizeSP)

        // When colorize is set, the logo is tinted with the same resolved color as the title text;
        // otherwise any earlier tint is removed.
        if (this.colorizeAppLogo) {
            tabTitleImageView.setColorFilter(theme.selectedItemTitleStyle.color.colorForCurrentTheme(context))
        } else {
            tabTitleImageView.clearColorFilter()
        }
    }

    override fun setViewPager(viewPager: ViewPager) {
        // Passing the same pager again registers no second listener.
        if (viewPager != this.viewPager) {
            viewPager.addOnPageChangeListener(object : OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(position: Int) {
                    // Only a completed page selection changes the title; scroll progress is
                    // ignored.
                    showTitle(position)
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })
            this.viewPager = viewPager
        }
    }
}
