/*
 * Shows a photo through an image matrix built from a fit-to-view scale followed by zoomMatrix,
 * which holds only the user's pinch, double-tap and pan changes. Every touch goes to both a
 * ScaleGestureDetector and a GestureDetector. currentZoom decides whether a scroll pans the photo
 * or drags the whole view toward dismissal. applyZoom rebuilds the image matrix after each change
 * and whenever the view's frame changes, so the fit follows the view's size.
 */
package fi.selbenix.maggio.library.news.photogallery

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.abs

/**
 * A gallery photo: fitted to the view, zoomed with a pinch (1x to 4x) or a double tap, panned
 * while zoomed. When not zoomed, a vertical drag moves the photo away; the dismiss progress (0 to
 * 1) is reported during the drag, and releasing past a quarter of the height dismisses it. A
 * single tap clicks the view.
 */
class ZoomImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    /**
     * Zoom and pan relative to the fitted photo, in view pixels; the identity matrix means no
     * zoom.
     */
    private val zoomMatrix = Matrix()
    private var swipeToDismissEnabled = false
    private var onDismiss: () -> Unit = {}
    private var dismissProgressListener: (Float) -> Unit = {}
    /**
     * The total vertical drag in pixels; it is nonzero only while a dismiss drag is under way.
     */
    private var dragY = 0f

    var currentZoom: Float = 1f
        private set

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Applies the pinch step but clamps the total: at 3.5x, a step of 1.5 gives 4x, and
            // the matrix scales only by 4/3.5.
            val newZoom = (currentZoom * detector.scaleFactor).coerceIn(1f, MAX_ZOOM)
            val factor = newZoom / currentZoom
            zoomMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
            // At 1x the pan is dropped too, so the photo returns to its fitted, centred place.
            if (newZoom <= 1f) zoomMatrix.reset()
            currentZoom = newZoom
            applyZoom()
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = performClick()

        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (currentZoom > 1f) {
                resetZoom()
            } else {
                // Scales about the tapped point; at 1x zoomMatrix is always the identity, so the
                // result is exactly 2x.
                zoomMatrix.postScale(DOUBLE_TAP_ZOOM, DOUBLE_TAP_ZOOM, e.x, e.y)
                currentZoom = DOUBLE_TAP_ZOOM
                applyZoom()
            }
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (currentZoom > 1f) {
                // The scroll distances run from the current event back to the previous one, hence
                // the negation to move the photo with the finger.
                zoomMatrix.postTranslate(-distanceX, -distanceY)
                applyZoom()
            } else if (swipeToDismissEnabled) {
                // The same sign rule applies here: dragging down makes dragY positive and moves
                // the view down.
                dragY -= distanceY
                translationY = dragY
                dismissProgressListener(dismissProgress())
            }
            return true
        }
    })

    fun setSwipeToDismissEnabled(enabled: Boolean) {
        swipeToDismissEnabled = enabled
    }

    fun setOnDismiss(listener: () -> Unit) {
        onDismiss = listener
    }

    fun setDismissProgressListener(listener: (Float) -> Unit) {
        dismissProgressListener = listener
    }

    fun resetZoom() {
        zoomMatrix.reset()
        currentZoom = 1f
        applyZoom()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // While zoomed, stops a parent such as a pager from taking over the gesture, so panning is
        // not read as a page swipe.
        if (currentZoom > 1f) parent?.requestDisallowInterceptTouchEvent(true)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            // Only a dismiss drag leaves dragY nonzero. A 300 px drag in an 800 px view gives
            // 0.375, past 0.25, so the photo dismisses; a 150 px drag gives 0.1875 and the view
            // snaps back.
            if (dragY != 0f) {
                if (dismissProgress() >= DISMISS_THRESHOLD) {
                    onDismiss()
                } else {
                    translationY = 0f
                    dismissProgressListener(0f)
                }
                dragY = 0f
            }
        }
        // Consumes every event so the detectors see the whole gesture, including the final up.
        return true
    }

    /**
     * A new size changes the fit scale, so the matrix is rebuilt.
     */
    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        val changed = super.setFrame(l, t, r, b)
        if (changed) applyZoom()
        return changed
    }

    private fun dismissProgress(): Float = if (height > 0) (abs(dragY) / height).coerceAtMost(1f) else 0f

    /** The photo fitted and centred in the view, then the zoom and pan on top. */
    private fun applyZoom() {
        val drawable = drawable ?: return
        // Before layout, or without a drawable that has a size, there is nothing to fit yet.
        if (width == 0 || height == 0 || drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) return
        scaleType = ScaleType.MATRIX
        // The smaller ratio fits the whole photo: a 2000×1000 photo in a 1000×1000 view gets 0.5
        // and is centred with 250 px above and below.
        val fit = minOf(width.toFloat() / drawable.intrinsicWidth, height.toFloat() / drawable.intrinsicHeight)
        val base = Matrix().apply {
            setScale(fit, fit)
            postTranslate((width - drawable.intrinsicWidth * fit) / 2f, (height - drawable.intrinsicHeight * fit) / 2f)
        }
        // postConcat applies the user's zoom after the fit, so zoom focus points and pans are in
        // view pixels.
        base.postConcat(zoomMatrix)
        imageMatrix = base
    }

    companion object {
        private const val MAX_ZOOM = 4f
        private const val DOUBLE_TAP_ZOOM = 2f
        private const val DISMISS_THRESHOLD = 0.25f
    }
}
