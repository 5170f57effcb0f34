/*
 * Builds and positions the layers of one native ad page. loadImageLayers adds the page image, then
 * a view per link in config order, then the scroll button, so links draw above the image. Each
 * image and link view is recorded in layers with its link. onLayout fits the page image into the
 * view by its aspect ratio and places every recorded layer inside that rect, with rect links
 * placed by fractions of it. unloadImageLayers disposes what it can and removes every child, so
 * the page can be loaded again.
 */
package fi.selbenix.ads

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import java.io.File
import java.util.concurrent.Executor

/**
 * One page of a native ad: the page image fitted in the view, its link areas and link images on
 * top, and an optional scroll button image at the bottom. Image layers exist only between
 * [loadImageLayers] and [unloadImageLayers].
 */
@SuppressLint("ViewConstructor")
internal class NativeView(
    context: Context,
    private val ad: Ad,
    private val config: NativePageConfig,
    private val listener: Listener,
    private val executor: Executor,
    private val isTouchInterceptionEnabled: Boolean,
) : FrameLayout(context) {
    interface Listener {
        fun onPageChange(page: Int)
        /**
         * Default does nothing, so listeners may ignore clicks.
         */
        fun onLinkClicked(url: String) {}
    }

    /** Where the page image is drawn, in this view's coordinates; null before layout. */
    var imageRect: Rect? = null
        private set

    /**
     * The page image is paired with null. The scroll button is not recorded here, so FrameLayout
     * positions it by its gravity.
     */
    private val layers = mutableListOf<Pair<View, NativePageConfig.LinkLayer?>>()
    private var scrollButton: BaseImageLayer? = null

    fun loadImageLayers() {
        // Repeated calls do nothing until unloadImageLayers empties the list.
        if (layers.isNotEmpty()) return
        val image = BaseImageLayer(context, File(ad.adDir, config.image.name)).apply { scaleType = ImageView.ScaleType.FIT_XY }
        addLayer(image, null)
        config.links.forEach { link ->
            val view = when (link) {
                is NativePageConfig.LinkLayer.Image ->
                    BaseImageLayer(context, File(ad.adDir, link.imageName)).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
                is NativePageConfig.LinkLayer.Rect -> View(context)
            }
            // Rect links are plain Views that only catch clicks over their area.
            view.setOnClickListener { listener.onLinkClicked(link.url) }
            addLayer(view, link)
        }
        scrollButton = config.animatedScrollButtonName?.let { name ->
            BaseImageLayer(context, File(ad.adDir, name)).also { addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM or android.view.Gravity.CENTER_HORIZONTAL)) }
        }
        requestLayout()
    }

    private fun addLayer(view: View, link: NativePageConfig.LinkLayer?) {
        layers.add(view to link)
        addView(view)
    }

    fun unloadImageLayers() {
        // Only views that implement NativeContentLayer are disposed; plain rect views are just
        // removed.
        layers.forEach { (view, _) -> (view as? NativeContentLayer)?.dispose() }
        layers.clear()
        scrollButton?.dispose()
        scrollButton = null
        removeAllViews()
    }

    fun hideScrollIndicator() {
        scrollButton?.visibility = View.GONE
    }

    fun dispose() {
        unloadImageLayers()
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // On each down event the parent is asked not to intercept the rest of that gesture, so
        // this page gets it.
        if (isTouchInterceptionEnabled && event.actionMasked == MotionEvent.ACTION_DOWN) {
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        return super.onInterceptTouchEvent(event)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Trace: a 1000x2000 image in a 500x500 view scales by min(0.5, 0.25) = 0.25 to 250x500
        // and centres to Rect(125, 0, 375, 500).
        val rect = PlaceholderImages.fitRect(config.image.size.width, config.image.size.height, Rect(0, 0, right - left, bottom - top))
        imageRect = rect
        layers.forEach { (view, link) ->
            val area = when (link) {
                null -> rect
                is NativePageConfig.LinkLayer.Rect -> Rect(
                    rect.left + (link.rect.x * rect.width()).toInt(),
                    rect.top + (link.rect.y * rect.height()).toInt(),
                    rect.left + ((link.rect.x + link.rect.width) * rect.width()).toInt(),
                    rect.top + ((link.rect.y + link.rect.height) * rect.height()).toInt(),
                )
                is NativePageConfig.LinkLayer.Image -> rect
            }
            // super.onLayout has placed the children by their layout params; each layer is
            // measured exactly and laid out again over that.
            view.measure(
                MeasureSpec.makeMeasureSpec(area.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(area.height(), MeasureSpec.EXACTLY),
            )
            view.layout(area.left, area.top, area.right, area.bottom)
        }
    }
}
