/*
 * A ViewPager whose swipe gesture can be switched off and whose touch interception does not throw.
 */
package fi.selbenix.swiper

import android.content.Context
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

import fi.selbenix.common.Log

class SwiperViewPager(context: Context) : ViewPager(context) {
    var isSwipeEnabled: Boolean = true
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // When disabled, touches are never intercepted; an exception from ViewPager's own check is
        // logged and counts as no interception.
        return this.isSwipeEnabled && runCatching { super.onInterceptTouchEvent(ev) }
            .onFailure { Log.warn(it) }
            .getOrElse { false }
    }
}
