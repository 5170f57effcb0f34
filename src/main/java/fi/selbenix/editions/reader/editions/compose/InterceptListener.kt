/*
 * Decides for each touch event whether a parent may intercept a single-finger gesture, and reports
 * the gesture state through the optional TouchConnection. DOWN records the start point and returns
 * true; MOVE measures travel from it against the paging touch slop; UP and CANCEL reset the state
 * and return false. A true result keeps the event here, while false hands it on.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.Context
import android.graphics.Point
import android.view.MotionEvent
import android.view.ViewConfiguration
import kotlin.math.abs

internal class InterceptListener(context: Context, private val touchConnection: TouchConnection?) {

    /**
     * A sideways release needs only half of this slop: with a slop of 16, a 9 px horizontal move
     * releases the gesture, while a vertical drag needs 17 px.
     */
    private val touchSlop: Int = ViewConfiguration.get(context).scaledPagingTouchSlop
    private var initialTouch: Point? = null
    private var isDraggingVertically = false

    fun shouldDisallowTouchIntercept(event: MotionEvent): Boolean {
        // We skip it if we have several pointers
        if (event.pointerCount > 1) {
            return true
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                initialTouch = Point(event.x.toInt(), event.y.toInt())
                touchConnection?.setType(TouchConnection.Type.PENDING)
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                // Without a recorded DOWN, including any move that arrives after a release, the
                // event is handed on and nothing is reported.
                val initialTouch = this.initialTouch ?: return false
                val diffX = abs(event.x.toInt() - initialTouch.x)
                val diffY = abs(event.y.toInt() - initialTouch.y)

                if (diffY > touchSlop) {
                    isDraggingVertically = true
                    touchConnection?.setType(TouchConnection.Type.VERTICAL_HANDLED)
                }

                // Once a vertical drag is latched, sideways travel can no longer release the
                // gesture until UP or CANCEL.
                if (diffX > touchSlop / 2 && !isDraggingVertically) {
                    this.initialTouch = null
                    isDraggingVertically = false
                    touchConnection?.setType(TouchConnection.Type.UNHANDLED)
                    return false // We send it to the pager
                }
            }

            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP,
            -> {
                initialTouch = null
                isDraggingVertically = false
                touchConnection?.setType(TouchConnection.Type.NONE)
                return false
            }

            else -> {
                touchConnection?.setType(TouchConnection.Type.NONE)
            }
        }
        // For this gesture we consume the event
        return true
    }
}
