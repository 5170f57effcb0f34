/*
 * Draws a horizontal bar that marks the current one of numSteps equal slots, and the bar is at
 * least 30 dp wide. A view is inflated only to lend the bar its background color and its top and
 * bottom, and is then hidden with alpha 0. onDrawForeground paints the rectangle from xIndicator
 * and indicatorWidth. setCurrentStep snaps the bar to a step, setScrollIndicatorProgress slides it
 * between two steps, and onLayout recomputes position and width once the measured width is known.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.standalone.R
import kotlin.math.floor
import kotlin.math.max

class ToolbarScrollIndicator : RelativeLayout {

    /**
     * Setting it recomputes the bar at once; if this happens before measuring, the width is 0 and
     * onLayout recomputes it later.
     */
    var numSteps: Int = 0
        set(value) {
            field = value
            updateIndicator()
            invalidate()
        }

    private var shownStep: Int = 0

    private var indicatorWidth: Int = 0
    /**
     * Left edge of the bar in pixels; setScrollIndicatorProgress writes it directly, and the next
     * updateIndicator puts it back on shownStep.
     */
    private var xIndicator: Int = 0
    private val scrollIndicator: View

    private val paint = Paint()

    constructor(context: Context) : super(context) {
        inflate(getContext(), R.layout.m_scroll_indicator_view, this)
        setWillNotDraw(false)
        scrollIndicator = findViewById<View>(R.id.m_scroll_indicator)
        scrollIndicator.alpha = 0f
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(getContext(), R.layout.m_scroll_indicator_view, this)
        setWillNotDraw(false)
        scrollIndicator = findViewById<View>(R.id.m_scroll_indicator)
        scrollIndicator.alpha = 0f
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        inflate(getContext(), R.layout.m_scroll_indicator_view, this)
        setWillNotDraw(false)
        scrollIndicator = findViewById<View>(R.id.m_scroll_indicator)
        scrollIndicator.alpha = 0f
    }

    /**
     * Only acts on a change. During a swipe, setScrollIndicatorProgress moves the indicator
     * without touching the step shown.
     */
    fun setCurrentStep(step: Int) {
        if (shownStep != step) {
            shownStep = step
            updateIndicator()
            invalidate()
        }
    }

    private fun calculateXPositionForStep(step: Int): Float {
        return if (numSteps == 0) // Skip if we get invalid data
            0.0f
        else {
            val w: Float = measuredWidth.toFloat() / numSteps
            val indicatorW: Float = floor(
                max(
                    w,
                    Helpers.convertDpToPixels(context, 30.0f)
                ).toDouble()
            ).toFloat()
            // Each step is pulled left by (indicatorW - w) * step / numSteps; e.g. width 300 px,
            // 10 steps and 30 dp at 60 px give w 30 and indicatorW 60, and step 9 gives 270 - 27 =
            // 243.
            step.toFloat() * w - (indicatorW - w) / numSteps * step.toFloat()
        }
    }

    private fun updateIndicator() {
        if (numSteps == 0) { // Nothing to indicate without steps
            xIndicator = 0
            indicatorWidth = 0
            return
        }
        var w: Float = measuredWidth.toFloat() / numSteps
        xIndicator = calculateXPositionForStep(shownStep).toInt()
        // Uses the same width formula as calculateXPositionForStep, so drawn width and position
        // agree.
        indicatorWidth = floor(
            max(
                w,
                Helpers.convertDpToPixels(context, 30.0f)
            ).toDouble()
        ).toInt()
    }

    override fun onDrawForeground(canvas: Canvas) {
        super.onDrawForeground(canvas)
        // The hidden child only supplies the color; a background that is not a ColorDrawable falls
        // back to black.
        paint.color =
            (scrollIndicator.background as? ColorDrawable)?.color ?: Color.BLACK // Set the color
        paint.style = Paint.Style.FILL // Fill the rectangle
        val left: Float = xIndicator.toFloat()
        val top: Float = scrollIndicator.top.toFloat()
        val right: Float = (xIndicator + indicatorWidth).toFloat()
        val bottom: Float = scrollIndicator.bottom.toFloat()
        canvas.drawRect(left, top, right, bottom, paint)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        updateIndicator()
    }

    fun setScrollIndicatorProgress(percent: Float, lStep: Int, rStep: Int) {
        if (numSteps == 0) // Do not process if no data has been set
            return
        if (lStep == -1 && rStep == -1)
            return  // No progress to set

        var leftStep: Int = lStep
        var rightStep: Int = rStep
        // -1 marks a missing side, which is filled from the other; e.g. lStep -1 and rStep 0 leave
        // leftStep at -1, so the edge branch uses source -1 and target 0, whose position is -30 +
        // 3 = -27 with the numbers above.
        if (leftStep == -1) {
            leftStep = rightStep - 1
        }
        if (rightStep == -1)
            rightStep = leftStep + 1

        var target: Int
        var source: Int
        if (leftStep == -1 || rightStep == -1) { // Scrolling to the edge of the list
            if (leftStep == -1) {
                if (rightStep != -1) {
                    source = rightStep - 1
                    target = rightStep
                } else {
                    source = -1
                    target = -1
                }
            } else { // rightStep == -1
                source = leftStep
                target = leftStep + 1
            }
        } else { // Scrolling between two entries
            source = leftStep
            target = rightStep
        }

        val xPositionSource: Float = calculateXPositionForStep(source)
        val xPositionTarget: Float = calculateXPositionForStep(target)
        // Interpolates linearly by percent from source to target; lStep 2, rStep 3 and percent
        // 0.25 give 54 + 0.25 * 27 = 60.75, truncated to 60, and shownStep is untouched.
        xIndicator = (xPositionSource + percent * (xPositionTarget - xPositionSource)).toInt()
        invalidate()
    }
}
