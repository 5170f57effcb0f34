/*
 * Recycles news layout views so they can be reused instead of rebuilt. Each dequeue method pops
 * the most recently returned view of its type, or builds a new one when that list is empty.
 * returnViewHierarchy walks a tree and sends each recognised view to its private return method.
 * That method detaches the view, resets its content and styling, and pushes it onto its list. Each
 * of the six lists holds at most MAX_SIZE views, and views past that are detached and not kept.
 * The LayoutPoint extensions sort a point into edge and corner regions of a 0..1 square.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.children
import fi.selbenix.common.Assertions
import fi.selbenix.maggio.library.ads.BannerAdView
import fi.selbenix.maggio.library.n3k.LayoutPoint
import fi.selbenix.maggio.library.n3k.removeFromParent

/**
 * News3000ViewPool is not thread safe and therefore this code does no concurrency checking,
 * so its methods need to be called from the main thread.
 */
class News3000ViewPool(private val context: Context) {

    private val views = ArrayList<FrameLayout>()
    private val wrappedLabels = ArrayList<LabelWrapper>()
    private val imageViews = ArrayList<NewsImageView>()
    private val gradientViews = ArrayList<GradientView>()
    private val styleViews = ArrayList<PlainCardView>()
    private val videoViews = ArrayList<NewsVideoView>()

    fun returnViewHierarchy(view: View) {
        // Views of any type not listed here are neither detached nor pooled. Children are walked
        // only for the two container types.
        when (view) {
            is BannerAdView -> {
                // Ad banners are not recycled.
            }

            is GradientView -> {
                returnGradientView(view)
            }

            is NewsImageView -> {
                returnImageView(view)
            }

            is LabelWrapper -> {
                returnWrappedLabel(view)
            }

            is PlainCardView -> {
                // The toList snapshot is needed because each returned child removes itself from
                // this parent, which would change the children sequence while it is being
                // iterated. Children are returned before the parent is detached.
                view.children.toList().forEach(::returnViewHierarchy)
                returnStyleView(view)
            }

            is PlainFrameLayout -> {
                view.children.toList().forEach(::returnViewHierarchy)
                returnView(view)
            }

            is NewsVideoView -> {
                returnVideoView(view)
            }
        }
    }

    fun dequeueView(): FrameLayout {
        Assertions.assertMainThread()
        if (views.isEmpty()) {
            return PlainFrameLayout(context)
        }
        // Taking from the end makes the pool last-in-first-out and avoids shifting the list.
        return views.removeAt(views.lastIndex)
    }

    private fun returnView(v: FrameLayout) {
        Assertions.assertMainThread()
        v.removeFromParent()

        // The parent is detached before the cap check, so a view over the cap is still taken out
        // of the layout. It is then simply not referenced by the pool.
        if (views.size >= MAX_SIZE)
            return

        v.setBackgroundColor(Color.TRANSPARENT)
        views.add(v)
    }

    fun dequeueLabelWrapper(): LabelWrapper {
        Assertions.assertMainThread()
        if (wrappedLabels.isEmpty()) {
            return LabelWrapper(context)
        }
        return wrappedLabels.removeAt(wrappedLabels.lastIndex)
    }

    private fun returnWrappedLabel(v: LabelWrapper) {
        Assertions.assertMainThread()
        v.removeFromParent()

        if (wrappedLabels.size >= MAX_SIZE)
            return

        // Only pooled views are cleared, because dropped views are never handed out again.
        v.label.text = null
        v.setBackgroundColor(Color.TRANSPARENT)
        wrappedLabels.add(v)
    }

    fun dequeueImageView(): NewsImageView {
        Assertions.assertMainThread()
        if (imageViews.isEmpty()) {
            return NewsImageView(context)
        }
        return imageViews.removeAt(imageViews.lastIndex)
    }

    private fun returnImageView(v: NewsImageView) {
        Assertions.assertMainThread()
        v.removeFromParent()
        // cancel runs before the cap check, so pending work also stops for views that are dropped.
        v.cancel()

        if (imageViews.size >= MAX_SIZE)
            return

        v.imageView.setImageDrawable(null)
        v.imageView.setBackgroundColor(Color.TRANSPARENT)
        imageViews.add(v)
    }

    fun dequeueGradientView(): GradientView {
        Assertions.assertMainThread()
        if (gradientViews.isEmpty()) {
            return GradientView(context)
        }
        return gradientViews.removeAt(gradientViews.lastIndex)
    }

    private fun returnGradientView(v: GradientView) {
        Assertions.assertMainThread()
        v.removeFromParent()

        if (gradientViews.size >= MAX_SIZE)
            return

        gradientViews.add(v)
    }

    fun dequeueStyleView(): PlainCardView {
        Assertions.assertMainThread()
        if (styleViews.isEmpty()) {
            return PlainCardView(context)
        }
        return styleViews.removeAt(styleViews.lastIndex)
    }

    private fun returnStyleView(v: PlainCardView) {
        Assertions.assertMainThread()
        v.removeFromParent()

        if (styleViews.size >= MAX_SIZE)
            return

        v.setCardBackgroundColor(Color.TRANSPARENT)
        v.setRadius(0f)
        v.setBorderColor(null)
        v.setBorderWidth(null)
        styleViews.add(v)
    }

    fun dequeueVideoView(): NewsVideoView {
        Assertions.assertMainThread()
        if (videoViews.isEmpty()) {
            return NewsVideoView(context)
        }
        return videoViews.removeAt(videoViews.lastIndex)
    }

    private fun returnVideoView(v: NewsVideoView) {
        Assertions.assertMainThread()
        v.removeFromParent()
        v.cancel()

        // A view over the cap is never reused, so its player is released. Views kept in the pool
        // are recycled instead.
        if (videoViews.size >= MAX_SIZE) {
            v.release()
            return
        }

        v.recycle()
        videoViews.add(v)
    }

    /** The pooled video views' players are released when the pool goes with its list. */
    fun releaseVideoViews() {
        // Afterwards the list is empty, so the next dequeueVideoView call builds a new view.
        videoViews.forEach { it.release() }
        videoViews.clear()
    }
}

val LayoutPoint.isTopLeft: Boolean
    get() = isStart(x) && isStart(y)

val LayoutPoint.isTop: Boolean
    get() = isMiddle(x) && isStart(y)

val LayoutPoint.isTopRight: Boolean
    get() = isEnd(x) && isStart(y)

val LayoutPoint.isLeft: Boolean
    get() = isStart(x) && isMiddle(y)

val LayoutPoint.isRight: Boolean
    get() = isEnd(x) && isMiddle(y)

val LayoutPoint.isBottomLeft: Boolean
    get() = isStart(x) && isEnd(y)

val LayoutPoint.isBottom: Boolean
    get() = isMiddle(x) && isEnd(y)

val LayoutPoint.isBottomRight: Boolean
    get() = isEnd(x) && isEnd(y)

/**
 * Each axis is split at 0.25 and 0.75. For example, x = 0.8 and y = 0.1 give isEnd(x) and
 * isStart(y), so isTopRight holds. Values are not clamped: negatives count as start and values
 * above 1 count as end. No property covers the case where both axes are middle.
 */
private fun isStart(x: Double) = x < 0.25
private fun isMiddle(x: Double) = 0.25 <= x && x < 0.75
private fun isEnd(x: Double) = 0.75 <= x

/**
 * The cap applies to each list separately, so the pool can hold up to 20 views of each of the six
 * types.
 */
private const val MAX_SIZE = 20
