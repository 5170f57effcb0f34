/*
 * Turns a laid-out news feed into Android views and decides what a tap on those views does.
 * updateWithLayoutOutput stores the layout. viewAt then builds one NewsItemView per row and item
 * index: showItem and showItems walk the styling tree and take text, image, gradient, card and
 * video views from a shared News3000ViewPool, which releaseView refills. Images come from
 * Picasso's memory cache first, then the news cache, then a looser cache match or a decoded
 * blurhash while Picasso downloads the full image. didSelectItem first looks for a clickable link
 * span in the shown text, then finds the innermost display item with tap targets under the touch
 * and applies each target. Most public entry points assert the main thread, and building views
 * after dispose throws because the context is gone.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.text.Layout
import android.text.SpannedString
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.core.widget.NestedScrollView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import fi.selbenix.common.Assertions
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.extensions.almostEquals
import fi.selbenix.common.extensions.isAlmostZero
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.n3k.ColorMode
import fi.selbenix.maggio.library.n3k.DisplayItem
import fi.selbenix.maggio.library.n3k.EvaluationNamespaceArticleWrapper
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.IgnoreTap
import fi.selbenix.maggio.library.n3k.LayoutOutput
import fi.selbenix.maggio.library.n3k.LayoutPoint
import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.n3k.ListPositionedItem
import fi.selbenix.maggio.library.n3k.PositionedItem
import fi.selbenix.maggio.library.n3k.SavedArticles
import fi.selbenix.maggio.library.n3k.TapAction
import fi.selbenix.maggio.library.n3k.colorMode
import fi.selbenix.maggio.library.n3k.dpToPixels
import fi.selbenix.maggio.library.n3k.pxToPoints
import fi.selbenix.maggio.library.n3k.setFrame
import fi.selbenix.maggio.library.n3k.setOrigin
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.view.styles.CustomClickableSpan
import fi.selbenix.maggio.library.util.BlurHashDecoder
import fi.selbenix.maggio.library.util.SkipScale
import java.net.URL
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope

public class News3000LayoutViewProvider
    /**
     * articleTapHandler returns true when it presented the tapped article. When urlTapHandler
     * returns NOT_HANDLED, this class opens the link with an external intent instead. With
     * stickyOnly set, every row lookup sees only the layout's sticky item as row 0, so indexes
     * given to the index-based methods refer to that single row. bannerAdViewProvider may be null,
     * in which case banner ad items get only their styling background.
     */
    constructor(
        context: Context,
        private val imageURLMaker: News3000ImageURLMaker,
        private val feedStylingController: FeedStylingController,
        private val articleTapHandler: (Any) -> Boolean,
        private val urlTapHandler: (String) -> SelectionItemAction,
        private val bannerAdViewProvider: FrontSectionBannerAdViewProvider?,
        private val stickyOnly: Boolean = false,
        private val scope: CoroutineScope,
    ) {
        // Nullable so dispose can drop it. The view-building methods dereference it with !! and
        // throw if called after dispose, while the banner height listener checks for null and does
        // nothing.
        private var context: Context? = context
        // Receives the SavedArticles.Toggle tap targets handled in didSelectItem.
        private val savedArticles = feedStylingController.driverFactory.savedArticles
        // Display scale given to the image URL maker and to SkipScale, so requested and decoded
        // image sizes follow the screen.
        private val screenScale = Helpers.getDisplayDpiScaleCeiled(context)
        // Shared by every view this provider builds. showItems dequeues from it and releaseView
        // returns whole hierarchies to it, so a dequeued view can still carry settings from an
        // earlier item.
        private val viewPool = News3000ViewPool(context)

        // Both are Rx Singles, so every use goes through subscribeBy and its work runs once the
        // Picasso instance or its memory cache is delivered.
        private val picasso = Provider.picasso.single.map { it.picasso }
        private val picassoLruCache = Provider.picasso.single.map { it.cache }
        private val newsCache = Provider.newsCache.single
        // Offers two lookups into the news cache: an exact URL match, and the largest stored
        // variant of the URL with query parameters ignored. showItems tries them in that order
        // after a memory-cache miss.
        private val localAsyncImageProvider =
            LocalAsyncImageProvider(
                existingImage = { url: URL ->
                    newsCacheImage(newsCache) { cache -> cache.existingImage(url) }
                },
                largestImageIgnoringQueryParameters = { url: URL ->
                    newsCacheImage(newsCache) { cache -> cache.largestImageIgnoringQueryParameters(url) }
                },
            )

        // Starts empty, so every row lookup finds nothing until updateWithLayoutOutput supplies a
        // layout.
        private var layoutOutput = LayoutOutput(emptySet(), null, emptyList(), null)

        // Searches the rows in order and returns the first match, as a frame in the same
        // coordinates as the top-level item frames. Returns null when no styling item carries the
        // anchor.
        private fun findPositionedItemFrame(
            positionedItems: List<List<ListPositionedItem>>,
            anchor: String,
        ): LayoutRect? {
            for (item in positionedItems.flatten()) {
                val frame = findPositionedItemFrame(item.positionedItem, anchor)
                if (frame != null) {
                    return frame
                }
            }
            return null
        }

        // Only Styling items are compared and descended into, so an anchor on an item nested under
        // any other kind of display item is never found. The anchor argument includes a leading
        // '#' and the stored anchor does not. Child frames are relative to their parent, so each
        // level adds its own origin: a child at (10, 20) inside an item at (0, 100) comes back at
        // (10, 120), with its size unchanged.
        private fun findPositionedItemFrame(
            item: PositionedItem,
            anchor: String,
        ): LayoutRect? {
            val styling = item.displayItem as? DisplayItem.Styling
            if (styling != null) {
                if ("#${styling.anchor}" == anchor) {
                    return item.frame
                }

                for (child in item.children) {
                    val childFrame = findPositionedItemFrame(child, anchor)
                    if (childFrame != null) {
                        return LayoutRect(
                            childFrame.origin.x + item.frame.origin.x,
                            childFrame.origin.y + item.frame.origin.y,
                            childFrame.width,
                            childFrame.height,
                        )
                    }
                }
            }
            return null
        }

        // The text must be a SpannedString and the view must already be laid out, because the cast
        // and textView.layout are used directly. Each CustomClickableSpan yields one rectangle per
        // line it covers. Each rectangle is converted to points and shifted by the scroll offset
        // so it can be compared with the touch. The span whose rectangle center is nearest the
        // touch is returned, but only if the touch falls inside that rectangle enlarged on every
        // side; otherwise the result is null.
        private fun customClickableSpanInLocation(
            touchLocation: LayoutPoint,
            container: ViewGroup,
            scrollView: NestedScrollView,
            textView: TextView,
        ): CustomClickableSpan? {
            val spannedString = textView.text as SpannedString
            val spans =
                spannedString.getSpans(
                    0,
                    textView.text.length,
                    CustomClickableSpan::class.java,
                )
            val spansAndFrames = mutableListOf<Pair<LayoutRect, CustomClickableSpan>>()
            for (span in spans) {
                val spanStart = spannedString.getSpanStart(span)
                val spanEnd = spannedString.getSpanEnd(span)
                // One Rect serves every line of the span, because getLineBounds overwrites all
                // four of its edges on each pass.
                val rect = Rect()
                val layout = textView.layout
                // Gives the pixel offsets of the span's first and last characters within their
                // lines. On a multi-line span, startX belongs to the first line and endX to the
                // last.
                val startX = layout.getPrimaryHorizontal(spanStart)
                val endX = layout.getPrimaryHorizontal(spanEnd)
                val startLine = layout.getLineForOffset(spanStart)
                val endLine = layout.getLineForOffset(spanEnd)
                // One frame per line the span covers
                for (line in startLine..endLine) {
                    layout.getLineBounds(line, rect)
                    val textViewX = textView.left + textView.paddingLeft
                    // Only the first line starts at the span's own x offset. Continuation lines
                    // start at the text's left content edge.
                    when (line) {
                        startLine -> rect.left += (textViewX + startX).toInt()
                        else -> rect.left += textViewX
                    }
                    // A one-line span is endX - startX wide. On a multi-line span every line but
                    // the last runs to the view's right content edge, and the last line ends at
                    // endX.
                    rect.right =
                        when {
                            startLine == endLine -> (rect.left + endX - startX).toInt()
                            line != endLine -> textView.right - textView.paddingRight
                            else -> (rect.left + endX).toInt()
                        }

                    // Moves the rectangle from the text view's coordinate space into the
                    // container's, so rectangles from different text views share one space.
                    container.offsetDescendantRectToMyCoords(textView, rect)
                    // Converts pixels to layout points and adds the scroll offset, giving the
                    // content coordinates that the touch point and the positioned item frames use.
                    val windowFrame =
                        LayoutRect(
                            pxToPoints(rect.left),
                            pxToPoints(rect.top),
                            pxToPoints(rect.width()),
                            pxToPoints(rect.height()),
                        ).moving(0.0, pxToPoints((scrollView.scrollY)))
                    spansAndFrames.add(Pair(windowFrame, span))
                }
            }

            // Pick the span frame whose center is closest to the touch
            var closestDistance: Pair<LayoutRect, CustomClickableSpan>? = null

            // Distances are measured to frame centers truncated to whole points. A tie keeps the
            // earlier span, because the comparison below is strict. Example: a touch at (50, 10)
            // against centers (40, 10) and (70, 10) gives distances 10 and 20, so the first span
            // wins.
            spansAndFrames.let {
                if (it.isNotEmpty()) {
                    var minDistance: Double? = null
                    for (spanAndFrame in it) {
                        when (closestDistance) {
                            null -> {
                                closestDistance = spanAndFrame
                                val closestFrame = spanAndFrame.first
                                val closestLocation = Point(closestFrame.midX.toInt(), closestFrame.midY.toInt())
                                minDistance =
                                    Math.sqrt(
                                        (closestLocation.x - touchLocation.x).toDouble().pow(2.0) +
                                            (closestLocation.y - touchLocation.y).toDouble().pow(2),
                                    )
                            }
                            else -> {
                                val frame = spanAndFrame.first
                                val location = Point(frame.midX.toInt(), frame.midY.toInt())
                                val distance =
                                    Math.sqrt(
                                        (location.x - touchLocation.x).toDouble().pow(2.0) +
                                            (location.y - touchLocation.y).toDouble().pow(2.0),
                                    )
                                if (java.lang.Double.compare(minDistance!!, distance) > 0) {
                                    closestDistance = spanAndFrame
                                    minDistance = distance
                                }
                            }
                        }
                    }
                }
            }

            // Accept the touch if it lands within the frame grown by 20% on each side
            return closestDistance?.let { closest ->
                val closestFrame = closest.first
                // Growing the frame by 20% per side adds 40% in total. A 100 x 20 frame at (0, 0)
                // becomes 140 x 28 at (-20, -4), so a touch at (115, 22) still counts as a hit.
                val closestFrameWithInset =
                    LayoutRect(
                        x = closestFrame.x - closestFrame.width * 0.2,
                        y = closestFrame.y - closestFrame.height * 0.2,
                        width = closestFrame.width + closestFrame.width * 0.4,
                        height = closestFrame.height + closestFrame.height * 0.4,
                    )
                if (closestFrameWithInset.contains(touchLocation)) {
                    return@let closest.second
                } else {
                    // This is a non-local return from the whole function, so a near miss yields
                    // null rather than the nearest span.
                    return null
                }
            }
        }

        // Walks down from a top-level item, moving each frame by its parent's origin, and returns
        // the deepest display item under the touch that has tap targets, or null. didSelectItem
        // starts it with LayoutRect.zero as the parent. Preferring the last child matches
        // showItems, which adds later children after earlier ones.
        private fun drillToTapTarget(
            item: PositionedItem,
            touchLocation: LayoutPoint,
            parentInWindow: LayoutRect,
            level: Int = 0,
        ): DisplayItem? {
            val itemInWindow = item.frame.moving(parentInWindow.origin.x, parentInWindow.origin.y)
            // A miss prunes the whole subtree, so a child placed outside its parent's frame can
            // never be tapped.
            if (!itemInWindow.contains(touchLocation)) {
                return null
            }
            // Children's tap targets have priority over the parent's;
            // among the children, the last one with tap targets wins.
            return item.children
                .mapNotNull { drillToTapTarget(it, touchLocation, itemInWindow, level + 1) }
                .lastOrNull { it.tapTargets.isNotEmpty() }
                ?: item.displayItem.takeIf { it.tapTargets.isNotEmpty() }
        }

        // Searches the real view tree depth-first for a TextView that shows a SpannedString, lies
        // under the touch and has a clickable span near it. In a ViewGroup every child is searched
        // and the first match in child order is returned. Text views holding any other kind of
        // text are skipped.
        private fun drillToTapTargetLabel(
            item: View,
            touchLocation: LayoutPoint,
            root: ViewGroup,
            scrollView: NestedScrollView,
        ): View? {
            if (item is TextView && item.text is SpannedString) {
                // The bounds test comes first, so span geometry is only computed for text views
                // that lie under the touch.
                val span = viewContains(item, root, scrollView, touchLocation)
                if (span) {
                    val clickableSpan =
                        customClickableSpanInLocation(
                            touchLocation,
                            root,
                            scrollView,
                            item,
                        )
                    if (clickableSpan != null) {
                        return item
                    } else {
                        return null
                    }
                } else {
                    return null
                }
            } else if (item is ViewGroup) {
                // mapNotNull visits every child before firstOrNull picks one, so the span search
                // covers the whole subtree even after a match.
                return item.children
                    .mapNotNull { drillToTapTargetLabel(it, touchLocation, root, scrollView) }
                    .firstOrNull()
            } else {
                return null
            }
        }

        // Every index-based method reads rows through here. In sticky-only mode, row 0 item 0 is
        // the sticky item and any other index is out of range. When there is no sticky item, there
        // are no rows at all.
        private fun itemRows(): List<List<ListPositionedItem>> =
            if (stickyOnly) {
                layoutOutput.stickyItem?.let { listOf(listOf(it)) } ?: emptyList()
            } else {
                layoutOutput.positionedItems
            }

        // Builds the styling background for the ad item, then lays the provider's banner view over
        // it. The banner reports its height in pixels, and that height becomes a height change for
        // this list index so the layout can grow or shrink around the ad.
        private fun makeBannerAdView(
            index: NewsListIndex,
            positionedItem: ListPositionedItem.BannerAd,
        ): NewsItemView {
            val bannerAd = positionedItem.bannerAd.bannerAdItem.bannerAdInfo.bannerAd
            val view = NewsItemView(context!!)
            showItem(positionedItem.positionedItem, view)
            val bannerAdView = bannerAdViewProvider?.bannerViewForBanner(bannerAd)
            if (bannerAdView != null) {
                // An Android view can have only one parent. A banner view that is still attached
                // from an earlier item must be detached first, or addView throws.
                if (bannerAdView.parent != null) {
                    (bannerAdView.parent as ViewGroup).removeView(bannerAdView)
                }
                val styling = positionedItem.positionedItem.displayItem as? DisplayItem.Styling
                val padding = styling?.padding
                // Converts pixels to dp and adds padding.height only for a height above 1 pixel,
                // so an empty ad asks for no extra room. Example: 250 px at 2.5 px per dp gives
                // 100 dp; with a padding height of 16, the new height is 116. The listener does
                // nothing once dispose has cleared the context.
                bannerAdView.heightChangeListener = { height ->
                    context?.let {
                        val paddingHeight = if (height > 1.0 && padding != null) padding.height else 0.0
                        feedStylingController.changeItemHeight(index, Helpers.convertPixelsToDp(it, height) + paddingHeight)
                    }
                }
                // The banner goes into the item view itself, not the styling view, at x 0 and
                // below the top padding.
                val centeringHeadroom = padding?.top ?: 0.0
                view.addView(bannerAdView)
                bannerAdView.setOrigin(
                    LayoutRect.point(0.0, centeringHeadroom),
                )
            }
            return view
        }

        // Clipping is switched off so children such as shadowed cards can draw beyond the item's
        // bounds.
        private fun makeView(positionedItem: ListPositionedItem): NewsItemView {
            val view = NewsItemView(context!!)
            view.clipChildren = false
            view.clipToOutline = false
            view.clipToPadding = false
            return view.also { showItem(positionedItem.positionedItem, it) }
        }

        // Each top-level item must be a Styling container; any other kind throws
        // IllegalStateException through error. The outer view takes the item's frame in list
        // coordinates, and the pooled inner view takes the same size at origin zero. Children are
        // then laid out inside the inner view relative to that origin.
        private fun showItem(
            item: PositionedItem,
            view: NewsItemView,
        ) {
            // Read once per item and passed down, so every nested color resolves in the same color
            // mode.
            val mode = colorMode(context)
            when (val i = item.displayItem) {
                is DisplayItem.Text, is DisplayItem.Image, is DisplayItem.Rectangle, is DisplayItem.Spacer, is DisplayItem.Video -> {
                    error("Unexpected top-level display item in $item")
                }
                is DisplayItem.Styling -> {
                    val innerView = viewPool.dequeueView()
                    innerView.clipChildren = false
                    innerView.clipToOutline = false
                    innerView.clipToPadding = false
                    view.addView(innerView)
                    view.setFrame(item.frame)
                    innerView.setFrame(item.frame)
                    innerView.setOrigin(LayoutPoint.zero)
                    innerView.setBackgroundColor(i.backgroundColor.color(mode))
                    showItems(childItems = item.children, innerView, innerView, colorMode = mode)
                }
            }
        }

        // Adds one pooled view per child to the given parent, in list order, with frames relative
        // to that parent. Styling children recurse with their card view as the new parent. Spacers
        // add no view and only take up room through the frames of the other items.
        @Suppress("NestedBlockDepth")
        @SuppressLint("WrongConstant")
        private fun showItems(
            childItems: List<PositionedItem>,
            view: FrameLayout,
            root: FrameLayout,
            colorMode: ColorMode,
        ) {
            @Suppress("LoopWithTooManyJumpStatements")
            for (childItem in childItems) {
                when (val displayItem = childItem.displayItem) {
                    is DisplayItem.Text -> {
                        // A pooled label wrapper may keep settings from an earlier item, so every
                        // text property below is set explicitly.
                        val directLabel = viewPool.dequeueLabelWrapper()
                        directLabel.clipChildren = false
                        directLabel.clipToOutline = false
                        directLabel.clipToPadding = false
                        view.addView(directLabel)
                        directLabel.setFrame(childItem.frame)
                        // The label sits inside its wrapper at (0, 0), inset by the item's
                        // padding, while the wrapper takes the item frame.
                        val frame = LayoutRect(0.0, 0.0, childItem.frame.width, childItem.frame.height)

                        directLabel.label.apply {
                            // Follows TextView's setLineSpacing(add, mult): lineSpacing is the
                            // extra spacing added and lineHeightMultiplier is the multiplier.
                            setLineSpacing(displayItem.lineSpacing.toFloat(), displayItem.lineHeightMultiplier.toFloat())
                            setLetterSpacing(displayItem.letterSpacing.toFloat())
                            includeFontPadding = true
                            maxLines = Int.MAX_VALUE
                            hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NORMAL
                            breakStrategy = Layout.BREAK_STRATEGY_HIGH_QUALITY
                            textDirection = View.TEXT_DIRECTION_FIRST_STRONG_LTR
                            justificationMode = Layout.JUSTIFICATION_MODE_NONE
                            // isFallbackLineSpacing exists only from API 28. Turning it off keeps
                            // lines from growing to fit the ascent and descent of fallback fonts.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                isFallbackLineSpacing = false
                            }
                            text = displayItem.spannableString
                            setFrame(frame.inset(displayItem.padding))
                        }

                        directLabel.setFrame(childItem.frame)
                        directLabel.setBackgroundColor(
                            displayItem.backgroundColor.color(colorMode),
                        )
                    }
                    is DisplayItem.Image -> {
                        val directImage = viewPool.dequeueImageView()
                        val image = childItem.displayItem
                        image as DisplayItem.Image
                        // Captured before the async callbacks run. The metadata holds the blurhash
                        // used when no real bitmap is available, and size is the target size
                        // handed to SkipScale.
                        val blurhash = image.metadata
                        val size = image.size
                        val imageMode = image.mode

                        // The token belongs to the pooled image view. Once it is cancelled, the
                        // callbacks below stop touching the view, and the Picasso request bound to
                        // the view is cancelled.
                        val cancelToken: CancelToken = directImage.cancelToken

                        // Both logs only report state left over from the view's earlier use;
                        // loading goes on regardless.
                        if (directImage.imageView.drawable != null) {
                            Log.debug("Image in image view is not null")
                        }

                        if (cancelToken.isCancelled) {
                            Log.debug("Image loading has been cancelled for this image")
                        }

                        view.addView(directImage)
                        directImage.setFrame(childItem.frame)
                        directImage.setCardBackgroundColor(image.backgroundColor.color(colorMode))
                        directImage.elevation = 0f
                        @Suppress("CascadeIf")
                        when (image.mode) {
                            ImageNode.Mode.FIT -> directImage.imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                            ImageNode.Mode.FILL -> directImage.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                        }
                        when (image.imageCrop) {
                            ImageNode.Crop.NONE -> directImage.radius = 0.0f
                            // A circle uses a corner radius of half the width, converted to
                            // pixels; for example, a 48 dp wide frame gets a radius of 24 dp. The
                            // result is fully round only when the frame is square.
                            ImageNode.Crop.CIRCLE -> directImage.radius = (dpToPixels(childItem.frame.width) / 2.0).toFloat()
                        }
                        // Registered before any load starts, so cancelling the token also cancels
                        // a Picasso request already bound to this image view.
                        cancelToken.whenCancelled {
                            picasso.subscribeBy(
                                onSuccess = { it.cancelRequest(directImage.imageView) },
                            )
                        }

                        // URL content is looked up in this order: Picasso's memory cache, then the
                        // news cache's exact image, then the news cache's largest variant
                        // alongside a Picasso download. Each step runs only when the earlier one
                        // found nothing, and the cache steps also require an uncancelled token.
                        // When layoutUrl returns null, nothing is loaded.
                        when (val imageContent = image.content) {
                            is DisplayItem.Image.ImageContent.URL ->
                                imageURLMaker
                                    .layoutUrl(
                                        image = image,
                                        screenScale = screenScale,
                                        mode = image.mode.scaledImageMode,
                                    )?.let { url ->
                                        picassoLruCache.subscribeBy(
                                            onSuccess = { cache ->
                                                // Look the image up by its key with a trailing newline
                                                // first, then by the plain URL.
                                                val largerUrl = url.toString() + "\n"
                                                val bitmap =
                                                    cache.get(largerUrl) ?: cache.get(url.toString())
                                                if (bitmap != null) {
                                                    // A memory-cache hit is set at once, before any
                                                    // network request and without a cancellation check.
                                                    directImage.imageView.setImageBitmap(bitmap)
                                                } else {
                                                    localAsyncImageProvider
                                                        .existingImage(url)
                                                        .subscribeBy(
                                                            onSuccess = { (bitmap) ->
                                                                if (bitmap != null && !cancelToken.isCancelled) {
                                                                    directImage.imageView
                                                                        .setImageBitmap(bitmap)
                                                                } else if (!cancelToken.isCancelled) {
                                                                    // The looser cache match and the Picasso download
                                                                    // below start side by side. Whichever of them sets
                                                                    // the image view last is what stays on screen.
                                                                    localAsyncImageProvider
                                                                        .largestImageIgnoringQueryParameters(
                                                                            url,
                                                                        ).subscribeBy(
                                                                            onSuccess = { (bitmap) ->
                                                                                if (!cancelToken.isCancelled) {
                                                                                    if (bitmap != null) {
                                                                                        directImage.imageView
                                                                                            .setImageBitmap(bitmap)
                                                                                        // When the looser match's aspect ratio differs from
                                                                                        // the view's, the image is cropped to fill instead
                                                                                        // of letterboxed. For example, a 4:3 bitmap in a
                                                                                        // 16:9 view switches to CENTER_CROP even if the item
                                                                                        // asked for FIT.
                                                                                        val bitmapRatio =
                                                                                            bitmap.width.toDouble() / bitmap.height.toDouble()
                                                                                        val imageRatio =
                                                                                            directImage.imageView.width.toDouble() /
                                                                                                directImage.imageView.height.toDouble()
                                                                                        if (!bitmapRatio.almostEquals(imageRatio)) {
                                                                                            directImage.imageView.scaleType =
                                                                                                ImageView.ScaleType.CENTER_CROP
                                                                                        }
                                                                                    } else if (blurhash != null) {
                                                                                        // When no bitmap exists at all, the blurhash is
                                                                                        // decoded at a small size derived from its own size
                                                                                        // and 32 x 32, which keeps decoding cheap; the image
                                                                                        // view's scale type then stretches it to fit.
                                                                                        val newImageSize =
                                                                                            blurhash.size
                                                                                                .toIntSize()
                                                                                                .aspectFill(
                                                                                                    IntSize(32, 32),
                                                                                                )
                                                                                        // SkipScale works out which part of the image the
                                                                                        // view shows for this mode, target size, screen
                                                                                        // scale and focal center. The result is then given
                                                                                        // the small decode size.
                                                                                        val skipscaleMode =
                                                                                            when (imageMode) {
                                                                                                ImageNode.Mode.FIT -> SkipScale.Mode.FIT
                                                                                                ImageNode.Mode.FILL -> SkipScale.Mode.CROP
                                                                                            }
                                                                                        val dimensions =
                                                                                            SkipScale
                                                                                                .skipscale(
                                                                                                    blurhash.size.width,
                                                                                                    blurhash.size.height,
                                                                                                    size.width.toInt(),
                                                                                                    size.height.toInt(),
                                                                                                    screenScale,
                                                                                                    skipscaleMode,
                                                                                                    blurhash.center.x,
                                                                                                    blurhash.center.y,
                                                                                                ).replacingSize(
                                                                                                    width = newImageSize.width,
                                                                                                    height = newImageSize.height,
                                                                                                )

                                                                                        val decoded =
                                                                                            BlurHashDecoder
                                                                                                .decodeScaling(
                                                                                                    blurhash.blurHash,
                                                                                                    newImageSize.width,
                                                                                                    newImageSize.height,
                                                                                                    dimensions = dimensions,
                                                                                                )
                                                                                        // decodeScaling may return null. The cancel check is
                                                                                        // repeated because decoding finishes after the
                                                                                        // earlier checks.
                                                                                        if (decoded != null && !cancelToken.isCancelled) {
                                                                                            directImage.imageView.setImageBitmap(decoded)
                                                                                        }
                                                                                    }
                                                                                }
                                                                            },
                                                                        )
                                                                    picasso.subscribeBy(onSuccess = {
                                                                        if (!cancelToken.isCancelled) {
                                                                            // RGB_565 uses half the memory of ARGB_8888 but has
                                                                            // no alpha. Tagging the request with the token ties
                                                                            // it to this view's token for tag-based control.
                                                                            // noFade skips the fade-in over whatever the view
                                                                            // already shows.
                                                                            it
                                                                                .load(url.toString())
                                                                                .config(Bitmap.Config.RGB_565)
                                                                                .priority(Picasso.Priority.HIGH)
                                                                                .tag(cancelToken)
                                                                                .noFade()
                                                                                .into(
                                                                                    directImage.imageView,
                                                                                    object : Callback.EmptyCallback() {},
                                                                                )
                                                                        }
                                                                    })
                                                                }
                                                            },
                                                        )
                                                }
                                            },
                                        )
                                    }
                            is DisplayItem.Image.ImageContent.Image ->
                                directImage.imageView.setImageDrawable(
                                    imageContent.image,
                                )
                        }
                    }
                    is DisplayItem.Rectangle -> {
                        // A gradient background gets a gradient view, and a plain color gets an
                        // ordinary pooled view with that background color. Either way, the view is
                        // added to the parent and given the item frame; rectangles have no
                        // children.
                        @Suppress("ComplexCondition")
                        val innerView: FrameLayout =
                            when (displayItem.background) {
                                is DisplayItem.Rectangle.Background.Gradient -> {
                                    val gradientView = viewPool.dequeueGradientView()
                                    gradientView.setGradient(
                                        startPoint = displayItem.background.gradient.startPoint,
                                        endPoint = displayItem.background.gradient.endPoint,
                                        type = displayItem.background.gradient.type,
                                        colors = displayItem.background.gradient.colors,
                                        locations = displayItem.background.gradient.locations,
                                        colorMode = colorMode,
                                    )
                                    gradientView
                                }
                                is DisplayItem.Rectangle.Background.Color -> {
                                    val colorView = viewPool.dequeueView()
                                    colorView.setBackgroundColor(displayItem.background.color.color(colorMode))
                                    colorView
                                }
                            }

                        view.addView(innerView)
                        innerView.setFrame(childItem.frame)
                    }
                    is DisplayItem.Styling -> {
                        // Styled containers become pooled card views. Every property below is
                        // reset because the card may be a reused view.
                        val innerView = viewPool.dequeueStyleView()

                        innerView.setFrame(childItem.frame)
                        innerView.setCardBackgroundColor(displayItem.backgroundColor.color(colorMode))
                        val borderColor = displayItem.borderColor
                        val borderWidth = displayItem.borderWidth
                        // A border is drawn only when both its color and its width are set. The
                        // width is converted from dp to pixels.
                        if (borderColor != null && borderWidth != null) {
                            innerView.setBorderColor(borderColor.color(colorMode))
                            innerView.setBorderWidth(dpToPixels(borderWidth.toFloat()))
                        }
                        // A non-zero corner radius clips children to the rounded outline. With
                        // square corners, clipping is off so children and shadows may overflow the
                        // card.
                        if (!displayItem.cornerRadius.isAlmostZero()) {
                            innerView.radius =
                                dpToPixels(displayItem.cornerRadius)
                                    .toFloat()
                            innerView.clipChildren = true
                            innerView.clipToOutline = true
                            innerView.clipToPadding = true
                        } else {
                            innerView.radius = 0.0f
                            innerView.clipChildren = false
                            innerView.clipToOutline = false
                            innerView.clipToPadding = false
                        }

                        // The shadow radius becomes the card's elevation in pixels. Without a
                        // shadow, the elevation is reset to zero.
                        if (displayItem.shadow != null) {
                            innerView.elevation =
                                (dpToPixels(displayItem.shadow.radius).toFloat())
                        } else {
                            innerView.elevation = 0f
                        }
                        view.addView(innerView)

                        // Children's frames are relative to this card, so it becomes their parent
                        // view.
                        showItems(
                            childItems = childItem.children,
                            view = innerView,
                            root = root,
                            colorMode = colorMode,
                        )
                    }
                    is DisplayItem.Video -> {
                        // URL is the only video content handled here; the view receives the loop
                        // flag and the fallback images. Video views are released by dispose.
                        val embeddedVideo = viewPool.dequeueVideoView()
                        embeddedVideo.setFrame(childItem.frame)
                        view.addView(embeddedVideo)
                        when (val videoContent = displayItem.content) {
                            is DisplayItem.Video.VideoContent.URL ->
                                embeddedVideo.loadVideo(videoContent.url, displayItem.loop, displayItem.fallbackImages)
                        }
                    }
                    is DisplayItem.Spacer -> {
                    }
                }
            }
        }

        // Takes the view's drawing rect, moves it into the container's coordinates, converts it to
        // points and shifts it by the scroll offset. That is the same space
        // customClickableSpanInLocation uses for span frames.
        private fun viewContains(
            view: View,
            container: ViewGroup,
            scrollView: NestedScrollView,
            touchLocation: LayoutPoint,
        ): Boolean {
            val rect = Rect()
            view.getDrawingRect(rect)
            container.offsetDescendantRectToMyCoords(view, rect)
            val viewFrame =
                LayoutRect(
                    pxToPoints(rect.left),
                    pxToPoints(rect.top),
                    pxToPoints(rect.width()),
                    pxToPoints(rect.height()),
                ).moving(0.0, pxToPoints((scrollView.scrollY)))
            return viewFrame.contains(touchLocation)
        }

        // Handles a tap at a point in content coordinates. A clickable span under the touch takes
        // priority. Otherwise the first top-level item whose frame contains the point is drilled
        // down to the deepest display item with tap targets, and its targets are applied in order.
        // The result is NOT_HANDLED when nothing matches.
        public fun didSelectItem(
            point: LayoutPoint,
            newsViewController: News3000ListController,
        ): SelectionItemAction {
            Assertions.assertMainThread()

            val scrollView =
                newsViewController.view!!
                    .findViewById<NestedScrollView>(R.id.m_n3k_content_scroll_view)
            val newsViewControllerView = newsViewController.view
            val horizontalCollection = newsViewControllerView as? ViewGroup

            // The span search needs both the scroll view and a view-group root. Without them, the
            // tap goes straight to the item search.
            if (scrollView != null && horizontalCollection != null) {
                val spanTarget =
                    drillToTapTargetLabel(
                        newsViewController.view!!,
                        point,
                        horizontalCollection,
                        scrollView,
                    )
                // The span lookup runs again here because drillToTapTargetLabel returns only the
                // text view, not the span.
                if (spanTarget != null && spanTarget is TextView && spanTarget.text is SpannedString) {
                    val clickableSpan =
                        customClickableSpanInLocation(point, horizontalCollection, scrollView, spanTarget)
                    if (clickableSpan != null) {
                        Log.info("found url, yay! ${clickableSpan.url}")
                        // If the URL handler declines the link, it is opened by intent and the tap
                        // counts as presented.
                        return this.urlTapHandler(clickableSpan.url).takeIf { it != SelectionItemAction.NOT_HANDLED } ?: run {
                            CommonIntentLauncher.openUrl(clickableSpan.url, context!!)
                            SelectionItemAction.PRESENTED
                        }
                    }
                }
            }

            // Rows are searched in order and the first frame containing the point wins. No hit
            // means the tap is not handled.
            val item = itemRows().flatten().firstOrNull { it.positionedItem.frame.contains(point) }
                ?: return SelectionItemAction.NOT_HANDLED

            val pickedDisplayItem =
                drillToTapTarget(item.positionedItem, point, LayoutRect.zero)
                    ?: return SelectionItemAction.NOT_HANDLED

            // Targets run in list order and later ones overwrite the answer, so the last target
            // that acts decides the result. Example: an anchor string followed by a TapAction
            // scrolls, runs the closure, and returns INTERACTION_HANDLED.
            var answer: SelectionItemAction = SelectionItemAction.NOT_HANDLED
            for (tapTarget in pickedDisplayItem.tapTargets) {
                // IgnoreTap returns at once, but any targets earlier in the list have already
                // acted.
                if (tapTarget === IgnoreTap) {
                    return SelectionItemAction.NOT_HANDLED
                }
                // A string target is treated as an anchor, or as a URL when no item has that anchor
                (tapTarget as? String)?.let { anchor ->
                    findPositionedItemFrame(itemRows(), anchor)?.let { itemFrame ->
                        scrollView.smoothScrollBy(
                            dpToPixels(itemFrame.x).toInt() - scrollView.scrollX,
                            dpToPixels(itemFrame.y).toInt() - scrollView.scrollY,
                        )
                        // The scroll moves by the gap between the anchor's pixel position and the
                        // current scroll: if the anchor's 400 dp is 800 px and scrollY is 300, it
                        // scrolls by 500 px. Navigation only fills an empty answer and never
                        // overrides an earlier target's result.
                        if (answer == SelectionItemAction.NOT_HANDLED) {
                            answer = SelectionItemAction.NAVIGATION_HANDLED
                        }
                    }
                }
                (tapTarget as? String)?.takeIf { findPositionedItemFrame(itemRows(), it) == null }?.let { url ->
                    answer = urlTapHandler(url)
                    // The URL handler's answer overwrites any earlier one. If the handler
                    // declines, the link opens by intent.
                    if (answer == SelectionItemAction.NOT_HANDLED) {
                        CommonIntentLauncher.openUrl(url, context!!)
                        answer = SelectionItemAction.PRESENTED
                    }
                }
                (tapTarget as? SavedArticles.Toggle)?.let {
                    // Hands the toggle to the shared saved-articles object and counts the tap as
                    // an interaction.
                    savedArticles.toggleSaved(it)
                    answer = SelectionItemAction.INTERACTION_HANDLED
                }
                (tapTarget as? EvaluationNamespaceArticleWrapper)?.let {
                    // A false result from the handler leaves the answer as it was.
                    if (articleTapHandler(it.article)) {
                        answer = SelectionItemAction.PRESENTED
                    }
                }
                (tapTarget as? TapAction)?.let {
                    it.closure()
                    answer = SelectionItemAction.INTERACTION_HANDLED
                }
            }

            return answer
        }

        // Releases the pooled video views and drops the context; building views after this call
        // throws.
        public fun dispose() {
            viewPool.releaseVideoViews()
            context = null
        }

        // Returns the frames per row in the same order as itemRows, so the indexes match those
        // viewAt accepts.
        public fun itemFrames(newsViewController: News3000ListController): List<List<LayoutRect>> =
            itemRows()
                .map { it.map { it.positionedItem.frame } }

        // Returns each child hierarchy of an item view to the pool so later showItems calls can
        // reuse it; the item view itself is not pooled. A view that is still attached is only
        // logged, and its children are released anyway.
        public fun releaseView(
            view: NewsItemView,
            newsViewController: News3000ListController,
        ): Unit {
            if (view.parent != null) {
                Log.error("view hast to be detached from its parent before releasing it")
            }

            for (viewHierarchy in view.children.toList()) {
                viewPool.returnViewHierarchy(viewHierarchy)
            }
        }

        // Gives the scroll background color of a Styling item at the index, resolved for the
        // current color mode. Returns null when the index is out of range, the item is not a
        // Styling, or it has no scroll background.
        public fun scrollableBackground(index: NewsListIndex, newsViewController: News3000ListController): Int? {
            Assertions.assertMainThread()
            val item = itemRows().getOrNull(index.row)?.getOrNull(index.item)
            Assertions.assertTrue(item != null)
            item ?: return null

            val displayItem = item.positionedItem.displayItem
            val mode = colorMode(context)
            val bg =
                when (displayItem) {
                    is DisplayItem.Styling -> displayItem.scrollBackground
                    else -> null
                }
            return bg?.let { it.color(mode) }
        }

        // A row scrolls when any of its items is a Styling with rowScrollEnabled. An unknown row,
        // or one with no such item, gives false.
        public fun shouldEnableScrolling(
            rowIndex: Int,
        ): Boolean {
            Assertions.assertMainThread()

            val collection =
                itemRows()
                    .getOrNull(rowIndex) ?: return false

            return collection
                .map { it.positionedItem.displayItem }
                .map { (it as? DisplayItem.Styling)?.rowScrollEnabled ?: false }
                .any { it }
        }

        // Only stores the layout. Views already built keep showing the old layout until viewAt is
        // called again.
        public fun updateWithLayoutOutput(layoutOutput: LayoutOutput) {
            this.layoutOutput = layoutOutput
        }

        // The assertion flags an out-of-range index, but the method still returns null for it.
        // Banner ads get the ad-specific view; every other item is built from its styling tree.
        public fun viewAt(
            index: NewsListIndex,
            newsViewController: News3000ListController,
        ): NewsItemView? {
            Assertions.assertMainThread()
            val item = itemRows().getOrNull(index.row)?.getOrNull(index.item)
            Assertions.assertTrue(item != null)
            return when (item) {
                is ListPositionedItem.BannerAd -> makeBannerAdView(index, item)
                null -> null
                else -> makeView(item)
            }
        }

        public fun viewDidAppear() {}

        public fun viewDidDisappear() {}
}
