/*
 * Hosts a single full-size SwiperViewPager and implements Swiper by passing page edits to
 * SwiperPagerAdapter, then moving the pager's selection so it stays on the same page after indexes
 * shift. insertPage and removePage notify at once and reselect. The quiet variants only renumber
 * adapter Items and collect the resulting selection in pendingCurrentItem.
 * notifyOfUpdateCompletion applies that selection after one notification, so quiet edits must be
 * followed by it.
 */
package fi.selbenix.swiper

import android.annotation.SuppressLint
import android.content.Context

import androidx.appcompat.widget.LinearLayoutCompat

import fi.selbenix.common.Log

import kotlin.ranges.IntRange

import kotlinx.coroutines.flow.SharedFlow

@SuppressLint("ViewConstructor")
class SwiperView(context: Context, private val dataSource: Swiper.DataSource, delegate: Swiper.Delegate) :
    LinearLayoutCompat(context, null, 0),
    Swiper {

    private val viewPager: SwiperViewPager

    private val pagerAdapter: SwiperPagerAdapter

    /**
     * Selection to apply after quiet edits, or null when none is pending. It is read before
     * viewPager.currentItem so successive quiet edits build on each other.
     */
    private var pendingCurrentItem: Int? = null

    fun setSwipeEnabled(isSwipeEnabled: Boolean) {
        viewPager.isSwipeEnabled = isSwipeEnabled
    }

    init {
        viewPager = SwiperViewPager(context)
        viewPager.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        pagerAdapter = SwiperPagerAdapter(dataSource, delegate)
        viewPager.addOnPageChangeListener(pagerAdapter)
        viewPager.adapter = pagerAdapter
        // One page on each side of the current one is kept instantiated.
        viewPager.offscreenPageLimit = 1
        addView(viewPager)
    }

    val currentPageFlow: SharedFlow<Int> = pagerAdapter.currentPageFlow

    /**
     * -1 when there are no pages, whatever the pager's currentItem holds.
     */
    override val currentPageIndex: Int
        get() = if (dataSource.getPageCount() > 0) viewPager.currentItem else -1

    override fun setCurrentPageIndex(pageIndex: Int, animated: Boolean) {
        Log.debug("setCurrentPageIndex: $pageIndex, $animated")
        viewPager.setCurrentItem(pageIndex, animated)
    }

    @Suppress("INAPPLICABLE_JVM_NAME") @get:JvmName("getSwiperPageCount")
    override val pageCount: Int
        get() = dataSource.getPageCount()

    /**
     * Example: with the current item at 3, insertPage(2) moves that page to 4, so the pager jumps
     * to 4 without animation; insertPage(5) leaves it at 3.
     */
    override fun insertPage(pageIndex: Int) {
        Log.debug("insertPage: $pageIndex")
        var pos = viewPager.currentItem
        pagerAdapter.insertPage(pageIndex)
        if (pageIndex <= pos) {
            pos += 1
            viewPager.setCurrentItem(pos, false)
        }
    }

    /**
     * Each index re-reads the selection, so the range is applied in ascending order. Nothing is
     * notified until notifyOfUpdateCompletion.
     */
    fun insertPagesQuietly(pageIndexes: IntRange) {
        for (pageIndex in pageIndexes) {
            var pos = pendingCurrentItem ?: viewPager.currentItem
            pagerAdapter.insertPage(pageIndex, false)
            if (pageIndex <= pos) {
                pos += 1
                pendingCurrentItem = pos
            }
        }
    }

    /**
     * Only a removal below the current page moves the selection; removing the current page itself
     * keeps the same index.
     */
    override fun removePage(pageIndex: Int) {
        Log.debug("removePage: $pageIndex")
        var pos = viewPager.currentItem
        pagerAdapter.removePage(pageIndex)
        if (pageIndex < pos) {
            pos -= 1
            viewPager.setCurrentItem(pos, false)
        }
    }

    /**
     * Example: with pending at 4, removePageQuietly(1) sets pending to 3, and removePageQuietly(6)
     * leaves it unchanged.
     */
    fun removePageQuietly(pageIndex: Int) {
        var pos = pendingCurrentItem ?: viewPager.currentItem
        pagerAdapter.removePage(pageIndex, false)
        if (pageIndex < pos) {
            pos -= 1
            pendingCurrentItem = pos
        }
    }

    override fun reloadData() {
        Log.debug("reloadData")
        pagerAdapter.reloadData()
    }

    fun notifyDataSetChanged() {
        pagerAdapter.notifyDataSetChanged()
    }

    /**
     * The notification comes first, so the pager knows the new page count before the pending
     * selection is applied.
     */
    fun notifyOfUpdateCompletion() {
        pagerAdapter.notifyOfUpdateCompletion()
        pendingCurrentItem?.let {
            pendingCurrentItem = null
            viewPager.setCurrentItem(it, false)
        }
    }
}
