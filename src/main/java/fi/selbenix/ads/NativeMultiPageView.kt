/*
 * Shows an ad as vertically swiped pages, one NativeView per page parsed from the JSON config,
 * with a rotated TabLayout as a page indicator near the right edge. Construction parses the
 * config, builds the page views, installs the adapter and a page transformer, then attaches the
 * mediator and restyles the tabs. The transformer is rebuilt when layout bounds change. Each move
 * to a different page is reported once to the listener. dispose() releases every page view and
 * detaches the callback and mediator.
 */
package fi.selbenix.ads

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.children
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import fi.selbenix.common.R
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.extensions.isAlmostZero
import java.util.concurrent.Executor
import kotlin.math.min
import org.json.JSONObject

@SuppressLint("ViewConstructor")
internal class NativeMultiPageView(
    context: Context,
    private val ad: Ad,
    private val adConfig: JSONObject,
    private val executor: Executor,
    private val listener: NativeView.Listener,
    private val isTouchInterceptionEnabled: Boolean,
) : FrameLayout(context), INativeView {
    private val nativeViews = mutableListOf<NativeView>()
    private val pager = ViewPager2(context)
    private val tabLayout: TabLayout = TabLayout(context)
    /**
     * Starts at 0, so the initial selection of page 0 is not reported; only a different page
     * triggers onPageChange.
     */
    private var latestPage: Int = 0
    private val onPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            if (position != latestPage) {
                listener.onPageChange(position)
                latestPage = position
            }
        }
    }
    /**
     * Creates one tab per adapter item with no tab setup of its own; attach() needs the pager's
     * adapter set first.
     */
    private val mediator: TabLayoutMediator = TabLayoutMediator(
        tabLayout,
        pager
    ) { _, _ -> }

    init {
        pager.apply {
            orientation = ViewPager2.ORIENTATION_VERTICAL
            layoutParams = LayoutParams(MATCH_PARENT, MATCH_PARENT)
            offscreenPageLimit = 1
            // Unclipped so pages shifted by the transformer can draw outside their own bounds into
            // the neighbouring space.
            clipToPadding = false
            clipChildren = false
            registerOnPageChangeCallback(onPageChangeCallback)
        }

        addView(pager)

        val displayResolution = Helpers.getDisplayResolution(context)
        // The tab strip is as wide as the shorter screen side, and after the 90 degree rotation it
        // runs vertically.
        val size = min(displayResolution.width, displayResolution.height)
        tabLayout.apply {
            layoutParams = LayoutParams(size, WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
            }
            tabGravity = TabLayout.GRAVITY_CENTER
            setBackgroundColor(Color.TRANSPARENT)
            setSelectedTabIndicatorColor(Color.TRANSPARENT)
            // No indicator line; the selected page shows through the tab_pager_selector
            // backgrounds set in setupPages.
            setSelectedTabIndicator(null)
            rotation = 90.0f
            // Gravity RIGHT puts the strip's centre size/2 from the right edge; this shift moves
            // it to 16dp from the edge, e.g. size 1080 px and 16dp = 42 px gives 498 px.
            translationX = ((size / 2.0f) - Helpers.convertDpToPixels(context, 16.0f))
        }

        addView(tabLayout)

        setupPages(adConfig)
    }

    /**
     * position is 0 for the current page, positive below and negative above; translationY =
     * -translation * position pulls neighbours towards the current page so their images sit close.
     */
    private fun pageTransformer(): ViewPager2.PageTransformer = ViewPager2.PageTransformer { view, position ->
        if (view !is NativeView) return@PageTransformer

        // Pages with no image bounds yet are left untouched.
        val imageRect = view.imageRect ?: return@PageTransformer

        val index = nativeViews.indexOf(view)

        if (pager.scrollState > ViewPager2.SCROLL_STATE_IDLE) {
            view.hideScrollIndicator()
        }

        // Page below: half the space under the previous page's image plus this image's top, e.g.
        // previous height 2000, image bottom 1600, this top 100 gives 200 + 100 = 300, so at
        // position 1 it moves up 300 px.
        val translation = if (position > 0f) {
            val previousCard = nativeViews.getOrNull(index - 1)
            val previousBottom = previousCard?.imageRect?.bottom ?: 0
            // we want to translate the view upwards by half the space below the previous page
            val diff = (previousCard?.let { it.bottom - it.top - previousBottom } ?: 0)
            (diff / 2) + imageRect.top
        } else {
            // Page above: space under this image plus half the next image's top; with no next page
            // the empty Rect gives 0. E.g. 2000 - 1600 + 50 = 450.
            val nextImageRect = nativeViews.getOrNull(index + 1)?.imageRect ?: Rect()

            (view.bottom - view.top - imageRect.bottom + (nextImageRect.top / 2))
        }

        // A negative translation leaves translationY as it was.
        if (translation >= 0) {
            view.translationY = -translation * position
        }

        // The current page is raised above neighbours that overlap it after translation.
        if (position.toDouble().isAlmostZero()) {
            view.elevation = 2.0f
        } else {
            view.elevation = 1.0f
        }
    }

    /**
     * Reads only the first layer's pages; missing structure gives an empty config and so no pages.
     */
    private fun parseConfig(adConfig: JSONObject): NativePageConfigs {
        val layers = adConfig.optJSONArray("layers")
            ?: return NativePageConfigs.empty()

        val nativePageViewLayer = layers.optJSONObject(0) ?: return NativePageConfigs.empty()
        val pages = nativePageViewLayer.optJSONArray("pages")
            ?: return NativePageConfigs.empty()

        val nativePageConfigs = mutableListOf<NativePageConfig>()

        for (index in 0 until pages.length()) {
            val page = pages.get(index) as? JSONObject ?: continue

            val images = page.optJSONObject("image") ?: continue
            val imageName = images.optString("name").ifNotNullOrBlank()
            // optInt yields 0 when absent, so takeIf rejects it and the page is skipped.
            val imageWidth = images.optInt("width").takeIf { it > 0 }
            val imageHeight = images.optInt("height").takeIf { it > 0 }
            if (imageName == null || imageWidth == null || imageHeight == null) continue

            val imageSize = IntSize(imageWidth, imageHeight)

            val image = NativePageConfig.Image(imageName, imageSize)

            // A page without a links array is dropped, though an empty array is kept.
            val links = page.optJSONArray("links") ?: continue

            val nativePageLinks = mutableListOf<NativePageConfig.LinkLayer>()

            for (z in 0 until links.length()) {

                val link = links.get(z) as? JSONObject ?: continue
                val linkUrl = link.optString("url").ifNotNullOrBlank() ?: continue
                // optDouble yields NaN when absent, which fails the range check, so the rect
                // becomes null.
                val x = link.optDouble("x").takeIf { it in 0.0..1.0 }
                val y = link.optDouble("y").takeIf { it in 0.0..1.0 }
                val width = link.optDouble("width").takeIf { it in 0.0..1.0 }
                val height = link.optDouble("height").takeIf { it in 0.0..1.0 }
                val nativePageRect = if (x != null && y != null && width != null && height != null) {
                    DoubleRect(x, y, width, height)
                } else {
                    null
                }
                val imageName = link.optString("image").ifNotNullOrBlank()

                // A valid rect wins over an image; a link with neither is dropped.
                val nativePageLink =
                    if (nativePageRect != null) NativePageConfig.LinkRect(linkUrl, nativePageRect) else
                        if (imageName != null) NativePageConfig.LinkImage(linkUrl, imageName) else
                            null

                if (nativePageLink != null) {
                    nativePageLinks.add(nativePageLink)
                }
            }

            val scrollButtonImage = page.optString("animatedScrollButton").ifNotNullOrBlank()

            val nativePageConfig = NativePageConfig(image, nativePageLinks, scrollButtonImage)
            nativePageConfigs.add(nativePageConfig)
        }
        return NativePageConfigs(nativePageConfigs)
    }

    override fun dispose() {
        nativeViews.forEach {
            it.dispose()
        }

        pager.unregisterOnPageChangeCallback(onPageChangeCallback)
        mediator.detach()
    }

    /**
     * Views must exist before the adapter, and the adapter before mediator.attach(); tabs exist
     * only after attaching.
     */
    private fun setupPages(adConfig: JSONObject) {
        parseConfig(adConfig).configs.forEach { nativePageConfig ->
            val nativeView =
                NativeView(context, ad, nativePageConfig, listener, executor, isTouchInterceptionEnabled)
            nativeView.layoutParams = LayoutParams(MATCH_PARENT, MATCH_PARENT)
            nativeViews.add(nativeView)
        }

        pager.setPageTransformer(pageTransformer())
        pager.adapter = VerticalAdapter(nativeViews)
        pager.adapter?.notifyDataSetChanged()

        mediator.attach()

        // Setting a background can replace a view's padding with the drawable's, so the saved
        // padding is restored.
        for (tab in (tabLayout.getChildAt(0) as ViewGroup).children) {
            val start = tab.paddingStart
            val top = tab.paddingTop
            val end = tab.paddingEnd
            val bottom = tab.paddingBottom
            tab.background = AppCompatResources.getDrawable(tab.context, R.drawable.tab_pager_selector)
            tab.setPaddingRelative(start, top, end, bottom)
        }
    }

    /**
     * The transformer's offsets depend on measured view and image bounds, so a new one is
     * installed whenever they change.
     */
    public override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        if (changed) {
            pager.setPageTransformer(pageTransformer())
        }
    }
}
