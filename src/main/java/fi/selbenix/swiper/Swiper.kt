package fi.selbenix.swiper

import android.content.Context
import android.view.View

/** A horizontally paged container of views (the article swiper). */
interface Swiper {
    val currentPageIndex: Int
    // A data source may be a Swiper too; its getPageCount() counts other pages.
    @Suppress("INAPPLICABLE_JVM_NAME") @get:JvmName("getSwiperPageCount")
    val pageCount: Int

    fun setCurrentPageIndex(pageIndex: Int, animated: Boolean)
    fun insertPage(pageIndex: Int)
    fun removePage(pageIndex: Int)
    fun reloadData()

    interface DataSource {
        fun getPageCount(): Int
        fun getContentForPage(pageIndex: Int, context: Context): View
        fun onDidRemovePage(view: View, pageIndex: Int)
        fun setListener(listener: Listener?)

        interface Listener {
            fun onDataChanged()
        }
    }

    interface Delegate {
        fun onPageDidAppear(pageIndex: Int)
        fun onPageDidDisappear(pageIndex: Int)
        fun onPan(percent: Float, leftPageIndex: Int, rightPageIndex: Int)
    }
}
