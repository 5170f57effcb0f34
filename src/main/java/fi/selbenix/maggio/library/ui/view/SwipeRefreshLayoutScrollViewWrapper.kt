package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * SwipeRefreshlayout is not notified about scrolling taking place in the inner NestedScrollView. This can cause incorrect pulling behaviour.
 * This class will disable refreshing when the scroll view is scrolled by overriding canChildScrollUp().
 */

class SwipeRefreshLayoutScrollViewWrapper: SwipeRefreshLayout {

    // Must be set after the instance has been created
    var scrollView: NestedScrollView? = null

    @JvmOverloads
    constructor (context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): super(context, attrs)

    override fun canChildScrollUp(): Boolean {
        val customScrollView = scrollView
        // Pull-to-refresh can start only when scrollView is set and scrolled to its top. With no
        // scrollView, the child always counts as scrollable, so refreshing never starts.
        return !((customScrollView != null) && (customScrollView.scrollY == 0))
    }
}
