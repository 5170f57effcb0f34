/*
 * Presents the origin's pages plus inserted ad pages as one list to SwiperView. The sorted ads map
 * is the only record of where the ads sit. originIndex and swiperIndex convert between the two
 * numberings, and the insert and remove calls shift the ad keys so they stay correct. The setters
 * must run before paging starts. onPageDidAppear is what asks the policy for a flight and inserts
 * the ad page.
 */
package fi.selbenix.swiper

import android.content.Context
import android.view.View
import fi.selbenix.ads.SlotAdFlight

/**
 * Sits between the swiper and the pages' own data source and delegate, and puts ad pages after the
 * page shown when the policy gives a flight. Indexes are translated both ways, so the origin only
 * sees its own pages.
 */
class AdDisplayingDataSource(private val policy: SwiperSlotAdViewPolicy) : Swiper, Swiper.DataSource, Swiper.Delegate, Swiper.DataSource.Listener {
    /**
     * Must be set before getContentForPage is called, which uses it with !!.
     */
    private var origin: Swiper.DataSource? = null
    private var originDelegate: Swiper.Delegate? = null
    private var swiper: SwiperView? = null
    private var listener: Swiper.DataSource.Listener? = null
    /** Ad pages by their index in the swiper, ascending. */
    private val ads = sortedMapOf<Int, SlotAdFlight>()

    /**
     * Registers this object as the origin's listener, so the origin's data changes are passed on
     * to the swiper's listener.
     */
    fun setOriginDataSource(dataSource: Swiper.DataSource) {
        origin = dataSource
        dataSource.setListener(this)
    }

    fun setOriginDelegate(delegate: Swiper.Delegate) {
        originDelegate = delegate
    }

    fun setSwiper(swiper: SwiperView) {
        this.swiper = swiper
    }

    /**
     * Gives null on an ad page. Otherwise it subtracts the ads before the index: with ads at {3},
     * swiper page 5 is origin page 4.
     */
    private fun originIndex(index: Int): Int? = if (ads.containsKey(index)) null else index - ads.headMap(index).size

    /**
     * Each ad at or before the running index pushes it up one. With ads at {3, 7}, origin 6
     * becomes 7 and then 8.
     */
    private fun swiperIndex(originIndex: Int): Int {
        var index = originIndex
        for (adIndex in ads.keys) if (adIndex <= index) index++ else break
        return index
    }

    /**
     * On an ad page this gives the origin page after the ad. It is -1 when no swiper is set.
     */
    override val currentPageIndex: Int
        get() = swiper?.currentPageIndex?.let { originIndex(it) ?: it - ads.headMap(it).size } ?: -1

    /**
     * Counts only the origin's pages, while getPageCount adds the ads. The JVM name keeps the two
     * getters apart.
     */
    @Suppress("INAPPLICABLE_JVM_NAME") @get:JvmName("getSwiperPageCount")
    override val pageCount: Int
        get() = origin?.getPageCount() ?: 0

    override fun setCurrentPageIndex(pageIndex: Int, animated: Boolean) {
        swiper?.setCurrentPageIndex(swiperIndex(pageIndex), animated)
    }

    override fun insertPage(pageIndex: Int) {
        val index = swiperIndex(pageIndex)
        // Ads at or after the new page move right by one.
        shiftAds(index, 1)
        swiper?.insertPage(index)
    }

    override fun removePage(pageIndex: Int) {
        val index = swiperIndex(pageIndex)
        // Only ads after the removed page move left.
        shiftAds(index + 1, -1)
        swiper?.removePage(index)
    }

    override fun reloadData() {
        // Every inserted ad page is dropped when the data reloads.
        ads.clear()
        swiper?.reloadData()
    }

    private fun shiftAds(from: Int, by: Int) {
        val moved = ads.tailMap(from).toList()
        moved.forEach { ads.remove(it.first) }
        moved.forEach { ads[it.first + by] = it.second }
    }

    override fun getPageCount(): Int = (origin?.getPageCount() ?: 0) + ads.size

    /**
     * An ad page gets its view from the policy's provider. Any other page is converted and passed
     * to the origin.
     */
    override fun getContentForPage(pageIndex: Int, context: Context): View {
        ads[pageIndex]?.let { return policy.provider.viewForAdFlight(it) }
        return origin!!.getContentForPage(originIndex(pageIndex)!!, context)
    }

    override fun onDidRemovePage(view: View, pageIndex: Int) {
        originIndex(pageIndex)?.let { origin?.onDidRemovePage(view, it) }
    }

    override fun setListener(listener: Swiper.DataSource.Listener?) {
        this.listener = listener
    }

    override fun onDataChanged() {
        listener?.onDataChanged()
    }

    /**
     * Ad pages neither reach the delegate nor count toward the policy. A new ad goes right after
     * the page that appeared, and later ads move one place right.
     */
    override fun onPageDidAppear(pageIndex: Int) {
        val index = originIndex(pageIndex) ?: return
        originDelegate?.onPageDidAppear(index)
        policy.flightAfterPageAppeared()?.let { flight ->
            val adIndex = pageIndex + 1
            shiftAds(adIndex, 1)
            ads[adIndex] = flight
            swiper?.insertPage(adIndex)
        }
    }

    override fun onPageDidDisappear(pageIndex: Int) {
        originIndex(pageIndex)?.let { originDelegate?.onPageDidDisappear(it) }
    }

    /**
     * The pan is dropped when either side is an ad page.
     */
    override fun onPan(percent: Float, leftPageIndex: Int, rightPageIndex: Int) {
        val left = originIndex(leftPageIndex) ?: return
        val right = originIndex(rightPageIndex) ?: return
        originDelegate?.onPan(percent, left, right)
    }
}
