/*
 * A full-width frame hosts one ad container's view, adding it as its only child once the container
 * finishes loading or preloading. A layout listener on the ad view passes the view's height to
 * heightChangeListener on the first layout and after each change. Attach, detach and scroll events
 * recheck whether the ad is on screen, and each flip calls didAppear or didDisappear on the
 * container. dispose and invalidateBanner both tear down the container and remove the child, but
 * only dispose reports a height of zero.
 */
package fi.selbenix.maggio.library.ads

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.n3k.removeFromParent
import fi.selbenix.maggio.library.standalone.R

@SuppressLint("ViewConstructor")
class BannerAdView(
    context: Context,
    private val adViewContainer: AdViewContainer,
) : FrameLayout(context),
    ViewTreeObserver.OnScrollChangedListener {
    var heightChangeListener: ((height: Int) -> Unit)? = null
    private var onLayoutChangeListener: View.OnLayoutChangeListener? = null
    /**
     * This holds the last visibility sent to the container. It starts false, so the first visible
     * check sends didAppear.
     */
    private var previousVisibilityStatus = false

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    private fun addAdViewAsSubviewIfPossible() {
        // Only one ad view is hosted, so load or preload callbacks that arrive after a child
        // exists do nothing.
        if (childCount != 0) return

        adViewContainer.view?.let { view ->
            val viewAttachedHeight = view.layoutParams?.height ?: 0

            // A height above 1 px or a wrap-content layout height counts as a shown ad. For
            // example, a view 250 px high gets bottom spacing, while one with height 0 and layout
            // height 0 gets none.
            if (view.height > 1 || viewAttachedHeight > 1 || viewAttachedHeight == LayoutParams.WRAP_CONTENT) {
                // Not hidden -> add spacing below
                setPadding(
                    0,
                    0,
                    0,
                    context.resources.getDimensionPixelSize(
                        R.dimen.m_list_news_vertical_spacing,
                    ),
                )
            }

            // Removes the listener from an earlier pass, so the view never has two listeners
            // reporting its height.
            onLayoutChangeListener?.let { view.removeOnLayoutChangeListener(it) }

            val listener =
                object : View.OnLayoutChangeListener {
                    // Forces a report on the first layout even when old and new heights match, for
                    // example both 0.
                    private var firstPass = true

                    override fun onLayoutChange(
                        v: View?,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int,
                    ) {
                        val viewHeight = bottom - top
                        val oldViewHeight = oldBottom - oldTop

                        if (viewHeight != oldViewHeight || firstPass) {
                            firstPass = false
                            heightChangeListener?.invoke(viewHeight)
                        }
                    }
                }
            onLayoutChangeListener = listener
            view.addOnLayoutChangeListener(listener)

            // An Android view can have only one parent, so adding it while it is still attached
            // elsewhere would throw.
            if (view.parent != null) {
                Log.warn { "view already has a parent, removing it" }
                view.removeFromParent()
            }

            addView(view)
        }
    }

    private fun forwardVisibilityState() {
        // With no child there is nothing to report, and the stored status is left unchanged.
        if (childCount == 0) return

        val visible = isAdVisible()
        if (visible == previousVisibilityStatus) return

        if (visible) {
            adViewContainer.didAppear()
        } else {
            adViewContainer.didDisappear()
        }

        previousVisibilityStatus = visible
    }

    private fun isAdVisible(): Boolean {
        val globalVisibleRect = Rect()
        // A missing ad view counts as not visible.
        return adViewContainer.view?.getGlobalVisibleRect(globalVisibleRect) ?: false
    }

    fun dispose() {
        adViewContainer.dispose()
        setPadding(0, 0, 0, 0)
        removeAllViews()
        // Resetting the flag means the next visible check after a reload sends didAppear again.
        previousVisibilityStatus = false
        // Send empty height
        heightChangeListener?.invoke(0)
    }

    /**
     * Same teardown as dispose, but without the zero-height callback.
     */
    fun invalidateBanner() {
        adViewContainer.dispose()
        setPadding(0, 0, 0, 0)
        removeAllViews()
        previousVisibilityStatus = false
    }

    /**
     * Being attached to any parent counts as a visible position; it does not check where the
     * banner is on screen.
     */
    fun isInAVisiblePosition(): Boolean = this.parent != null

    fun load() {
        adViewContainer.load {
            addAdViewAsSubviewIfPossible()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        viewTreeObserver.addOnScrollChangedListener(this)
        forwardVisibilityState()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        viewTreeObserver.removeOnScrollChangedListener(this)
        forwardVisibilityState()
    }

    override fun onScrollChanged() {
        forwardVisibilityState()
    }

    fun preload() {
        adViewContainer.preload {
            addAdViewAsSubviewIfPossible()
        }
    }
}
