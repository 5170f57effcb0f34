/*
 * A ViewPager whose intercept and touch handlers catch any exception thrown by the base class.
 * They log the exception and report the event as not handled instead of letting it propagate.
 */
package fi.selbenix.maggio.library.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import fi.selbenix.common.Log

class CustomViewPager @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) : ViewPager(context, attributeSet) {

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return try {
            super.onInterceptTouchEvent(ev)
        } catch (exception: Exception) {
            Log.error(exception)
            // Returning false means the pager neither intercepts nor consumes this event.
            false
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return try {
            super.onTouchEvent(ev)
        } catch (exception: Exception) {
            Log.error(exception)
            false
        }
    }
}
