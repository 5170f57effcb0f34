/*
 * Draws a horizontally scrolling strip of tab title views and keeps it in step with a ViewPager.
 * populate rebuilds the strip from the title provider each time the pager or the provider is set,
 * ordering the views by the ordinal of each tab's group. A page change restyles the titles,
 * redraws the underline and scrolls the strip to centre the selected title. Tapping a title
 * selects its page, or asks the scroll-to-top listener when that page is already selected.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener

/**
 * A scrolling row of tab titles under the pager's top bar; the selected one is underlined. Tabs
 * pinned left come first and tabs pinned right last. A tap on the selected tab scrolls its page to
 * the top.
 */
class SlidingTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : HorizontalScrollView(context, attrs), TabNavigator {
    /**
     * The inner row holds the title views. Drawing the indicator after the children puts it on top
     * of them, along the strip's bottom edge.
     */
    private val strip = object : LinearLayout(context) {
        override fun dispatchDraw(canvas: Canvas) {
            super.dispatchDraw(canvas)
            // tabViews is indexed by page, so this finds the selected page's view. Nothing is
            // drawn with no pager or an item out of range.
            val selected = tabViews.getOrNull(viewPager?.currentItem ?: -1) ?: return
            canvas.drawRect(selected.left.toFloat(), height - indicatorThickness, selected.right.toFloat(), height.toFloat(), indicatorPaint)
        }
    }
    /**
     * This is the default indicator colour until setTheme replaces it.
     */
    private val indicatorPaint = Paint().apply { color = 0xFFD0342C.toInt() }
    /**
     * This is 2 dp in pixels; a theme replaces it with its own value.
     */
    private var indicatorThickness = 2 * resources.displayMetrics.density
    private var viewPager: ViewPager? = null
    private var tabTitleProvider: TabTitleProvider? = null
    private var theme: TabNavigatorTheme? = null
    private var scrollToTopListener: TapToScrollToTopListener? = null
    private val tabViews = mutableListOf<View>()

    private val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            updateSelection()
            // The title's centre is brought to the layout's centre. A title at left 400 and 100
            // wide, in a layout 360 wide, scrolls to 400 - 130 = 270.
            tabViews.getOrNull(position)?.let { smoothScrollTo(it.left - (width - it.width) / 2, 0) }
        }
    }

    init {
        isHorizontalScrollBarEnabled = false
        // The strip is stretched to the full width when its titles are narrower than the layout.
        isFillViewport = true
        strip.setWillNotDraw(false)
        addView(strip, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }

    override fun setViewPager(viewPager: ViewPager) {
        // The listener is removed from the previous pager, so a replaced pager no longer drives
        // this strip.
        this.viewPager?.removeOnPageChangeListener(pageChangeListener)
        this.viewPager = viewPager
        viewPager.addOnPageChangeListener(pageChangeListener)
        populate()
    }

    override fun setOnPageChangeListener(onPageChangeListener: ViewPager.OnPageChangeListener) {
        // The listener is added rather than replacing others, and nothing happens before a pager
        // is set.
        viewPager?.addOnPageChangeListener(onPageChangeListener)
    }

    override fun setTheme(theme: TabNavigatorTheme) {
        this.theme = theme
        setBackgroundColor(theme.backgroundColor)
        indicatorPaint.color = theme.selectedIndicatorColor
        indicatorThickness = theme.selectedIndicatorThickness
        strip.setPadding(0, theme.tabBarViewTopPadding, 0, theme.tabBarViewBottomPadding)
        // The titles are restyled at once, with the theme's styles.
        updateSelection()
    }

    override fun setTabTitleProvider(tabTitleProvider: TabTitleProvider) {
        this.tabTitleProvider = tabTitleProvider
        populate()
    }

    override fun setTapToScrollToTopListener(listener: TapToScrollToTopListener) {
        scrollToTopListener = listener
    }

    private fun populate() {
        // Nothing is built until a title provider is set.
        val provider = tabTitleProvider ?: return
        strip.removeAllViews()
        tabViews.clear()
        // Pages are sorted by group ordinal and sortedBy is stable. Pages 0 to 3 with ordinals 2,
        // 1, 1, 0 are added in the order 3, 1, 2, 0.
        val order = (0 until provider.count).sortedBy { provider.getTabGroup(it).ordinal }
        val views = arrayOfNulls<View>(provider.count)
        order.forEach { index ->
            val view = provider.getTitleView(index)
            (view as? TextView)?.apply {
                text = provider.getTitle(index)
                gravity = Gravity.CENTER
                maxLines = 1
            }
            // The padding is in raw pixels and is not scaled by density.
            view.setPadding(32, 16, 32, 16)
            view.setOnClickListener {
                // The captured page index, not the position in the strip, decides between
                // scrolling to the top and switching pages.
                if (viewPager?.currentItem == index) scrollToTopListener?.onTapToScrollToTop()
                else viewPager?.setCurrentItem(index, true)
            }
            // Views are stored by page index, so the order of the strip does not affect lookups.
            views[index] = view
            strip.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
        }
        // tabViews follows page order even when the groups reorder the strip, and the styling and
        // the indicator rely on that.
        views.filterNotNullTo(tabViews)
        updateSelection()
    }

    private fun updateSelection() {
        // Without a pager, page 0 counts as selected.
        val selected = viewPager?.currentItem ?: 0
        val theme = theme
        tabViews.forEachIndexed { index, view ->
            val style = if (index == selected) theme?.selectedItemTitleStyle else theme?.unselectedItemTitleStyle
            (view as? TextView)?.let { text ->
                style?.let {
                    text.typeface = it.typeface
                    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, it.textSizeSP)
                    text.setTextColor(it.color.colorForCurrentTheme(context))
                }
            }
            view.isSelected = index == selected
        }
        // The strip is invalidated so its dispatchDraw moves the underline.
        strip.invalidate()
    }
}
