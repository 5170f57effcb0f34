/*
 * Lets a handler claim short taps before the children see them. The time from the down event to
 * the up event decides whether the tap handler is consulted.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout

class TouchInterceptorFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    var tapHandler: ((MotionEvent) -> Boolean)? = null

    private var startClickTime: Long = 0

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            startClickTime = System.currentTimeMillis()
        } else if (ev?.action == MotionEvent.ACTION_UP) {
            val clickDuration = System.currentTimeMillis() - startClickTime

            // The limit is three tap timeouts. For example, with a 100 ms timeout a 250 ms press
            // counts as a tap.
            if (clickDuration < ViewConfiguration.getTapTimeout() * 3) {
                // With no handler, or a handler that returns false, the event stays with the
                // children.
                return tapHandler?.invoke(ev) ?: false
            }
        }

        return super.onInterceptTouchEvent(ev)
    }
}
