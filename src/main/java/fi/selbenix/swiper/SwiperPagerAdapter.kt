/*
 * Connects a Swiper.DataSource to a ViewPager. Each page is keyed by an Item that holds its view
 * and its current index. The adapter keeps the live Items in a set, so inserts and removals can
 * shift those indexes before notifyDataSetChanged makes the pager call getItemPosition again.
 * setPrimaryItem tracks the selected page and turns each change into delegate disappear/appear
 * calls and an emission on currentPageFlow. While isInsertingOrRemovingPages is set, those calls
 * are held back, and edits report them only through their own explicit calls.
 */
package fi.selbenix.swiper

import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import fi.selbenix.common.Log

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class SwiperPagerAdapter(
    private val dataSource: Swiper.DataSource,
    private val delegate: Swiper.Delegate
) : PagerAdapter(), ViewPager.OnPageChangeListener, Swiper.DataSource.Listener {

    /**
     * Pager key for one page; index is what getItemPosition reports, shifted in place when pages
     * move or set to POSITION_NONE so the pager drops the page.
     */
    class Item {
        var view: View? = null
        var index = 0

        override fun toString(): String {
            return "Item{" +
                    "view=" + view +
                    ", index=" + index +
                    '}'
        }
    }

    /**
     * Items that have been instantiated and not yet destroyed; insertPage, removePage and
     * reloadData walk this set to renumber them.
     */
    private var items = mutableSetOf<Item>()

    override fun getCount(): Int {
        Log.verbose("")
        return dataSource.getPageCount()
    }

    /**
     * The Item, not the view, is returned as the pager's key, so positions can later change
     * without touching the view.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = Item()
        val view = dataSource.getContentForPage(position, container.context)
        container.addView(view)
        item.view = view
        item.index = position
        items.add(item)
        Log.debug("instantiateItem: $item")
        return item
    }

    /**
     * Objects that are not Items are ignored; the data source hears of the detached view through
     * onDidRemovePage before the Item leaves the set.
     */
    override fun destroyItem(container: ViewGroup, position: Int, ob: Any) {
        if (ob !is Item) {
            return
        }
        container.removeView(ob.view)
        Log.debug("destroyItem: $ob")
        ob.view?.let { dataSource.onDidRemovePage(it, position) }
        items.remove(ob)
    }

    /**
     * An Item marked POSITION_NONE matches no view, even its own.
     */
    override fun isViewFromObject(view: View, ob: Any): Boolean {
        if (ob !is Item) {
            throw IllegalStateException()
        }
        Log.verbose("view = $view, item = $ob")
        return (view === ob.view) && (ob.index != PagerAdapter.POSITION_NONE)
    }

    /**
     * Returning the stored index lets the pager move pages after an edit; POSITION_NONE makes it
     * destroy the page.
     */
    override fun getItemPosition(ob: Any): Int {
        if (ob !is Item) {
            throw IllegalStateException()
        }
        Log.debug("object: $ob")
        return ob.index
    }

    /**
     * True while notifyDataSetChanged runs for an edit, so setPrimaryItem records the new index
     * without firing appear/disappear.
     */
    private var isInsertingOrRemovingPages = false

    /**
     * Example: Items at 0, 1, 2 and insertPage(1) give 0, 2, 3, leaving slot 1 free for a freshly
     * instantiated page. With notify false, only the indexes shift.
     */
    fun insertPage(pageIndex: Int, notify: Boolean = true) {
        for (it in items) {
            Log.debug("insertPage before: $it")
            if (it.index >= pageIndex) {
                it.index += 1
            }
            Log.debug("insertPage after: $it")
        }
        if (notify) {
            isInsertingOrRemovingPages = true
            notifyDataSetChanged()
            isInsertingOrRemovingPages = false
        }
    }

    /**
     * Example: Items at 0, 1, 2 and removePage(1) give 0, POSITION_NONE, 1. If page 1 was current,
     * the delegate gets disappear for 1, then appear for currentPageIndex as it stands after the
     * notification.
     */
    fun removePage(pageIndex: Int, notify: Boolean = true) {
        for (it in items) {
            Log.debug("removePage before: $it")
            if (it.index == pageIndex) {
                it.index = PagerAdapter.POSITION_NONE
            } else if (it.index > pageIndex) {
                it.index -= 1
            }
            Log.debug("removePage after: $it")
        }
        if (notify) {
            val currentPageHasBeenRemoved = pageIndex == currentPageIndex
            isInsertingOrRemovingPages = true
            if (currentPageHasBeenRemoved) {
                onPageDidDisappear(currentPageIndex)
            }
            notifyDataSetChanged()
            if (currentPageHasBeenRemoved) {
                onPageDidAppear(currentPageIndex)
            }
            isInsertingOrRemovingPages = false
        }
    }

    /**
     * Every Item is marked POSITION_NONE, so the pager destroys and rebuilds all pages. A selected
     * page is bracketed by disappear before and appear after.
     */
    fun reloadData() {
        for (it in items) {
            it.index = PagerAdapter.POSITION_NONE
        }
        if (currentPageIndex >= 0) {
            onPageDidDisappear(currentPageIndex)
        }
        notifyDataSetChanged()
        if (currentPageIndex >= 0) {
            onPageDidAppear(currentPageIndex)
        }
    }

    /**
     * tryEmit never suspends here; once the two extra slots are full because collectors lag, newer
     * indexes are dropped.
     */
    private val pageFlow = MutableSharedFlow<Int>(
        extraBufferCapacity = 2,
        onBufferOverflow = BufferOverflow.DROP_LATEST
    )
    val currentPageFlow: SharedFlow<Int> = pageFlow

    /**
     * Appear is reported only when the data source has pages, so an empty pager emits nothing.
     */
    private fun onPageDidAppear(index: Int) {
        if (count > 0) {
            pageFlow.tryEmit(index)
            delegate.onPageDidAppear(index)
        }
    }

    private fun onPageDidDisappear(index: Int) {
        delegate.onPageDidDisappear(index)
    }

    /**
     * -1 until the pager first sets a primary item.
     */
    private var currentPageIndex = -1

    init {
        dataSource.setListener(this)
    }

    /**
     * The pager can call this repeatedly for the same page, so delegate calls fire only when the
     * index actually changes and no edit is in progress.
     */
    override fun setPrimaryItem(container: ViewGroup, position: Int, ob: Any) {
        val prevPrimaryItem = currentPageIndex
        currentPageIndex = position
        Log.debug("setPrimaryItem: " + currentPageIndex)
        if (!isInsertingOrRemovingPages && prevPrimaryItem != currentPageIndex) {
            if (prevPrimaryItem >= 0) {
                onPageDidDisappear(prevPrimaryItem)
            }
            onPageDidAppear(currentPageIndex)
        }
    }

    /**
     * Lets the pager take in quiet edits with appear/disappear held back.
     */
    fun notifyOfUpdateCompletion() {
        isInsertingOrRemovingPages = true
        notifyDataSetChanged()
        isInsertingOrRemovingPages = false
    }

    /**
     * A plain notification, not flagged as an edit, so selection changes during it reach the
     * delegate.
     */
    override fun onDataChanged() {
        this.notifyDataSetChanged()
    }

    /**
     * The pan runs between the page at position and the one after it, with the offset running from
     * 0 toward 1.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        delegate.onPan(positionOffset, position, position + 1)
    }

    override fun onPageScrollStateChanged(state: Int) {
        // no-op
    }

    override fun onPageSelected(position: Int) {
        // no-op
    }
}
