/*
 * Turns feed items into sized display items. make builds one evaluation context from the standard
 * names plus the item environment names. displayItems asks the LayoutSelector for each item's
 * layout, and sizedItem gives the chosen node tree a per-item self namespace before handing it to
 * a NodeSizer. NodeSizer walks the tree recursively: it evaluates each node's expressions against
 * the item context plus the parent's width and builds a Styling, Text, Image, Rectangle or Video
 * item sized in points. Container heights come from flow, and text is measured with a StaticLayout
 * in pixels and divided back by the view scale. Items that are ignored, have no layout, size to
 * nothing or throw are dropped, so one item never stops the list.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.AlignmentSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import fi.selbenix.common.appconfig.n3k.ChildLayout
import fi.selbenix.common.appconfig.n3k.Color
import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.common.appconfig.n3k.DataNode
import fi.selbenix.common.appconfig.n3k.EdgeInsetsNode
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ItemLayout
import fi.selbenix.common.appconfig.n3k.LayoutNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.ArticleImageMetadata
import fi.selbenix.maggio.library.news.NewsArticleDateFormatting
import java.net.URL
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Picks the layout of each item and evaluates its node tree into sized display items.
 */
class SizeCalculator(
    private val analytics: Analytics,
    private val articleDateFormatter: NewsArticleDateFormatting,
    private val context: EvaluationContext,
    private val layoutSelector: LayoutSelector,
    private val log: StylingLog,
    private val screenLayouter: ScreenLayouter,
    private val viewInfo: ViewInfo,
) {
    /**
     * Built once per calculator and put into every item's self as assetPackImages, so all items
     * share this one loader.
     */
    private val assetPackImages = EvaluationNamespaceAssetImageLoader(context.assetAccess, context.scaler)

    companion object {
        // The same context serves two roles: it is the base for sizing, and the layout selector
        // lays its own namespaces over it, so conditions that choose a layout see the same names
        // as sizing does.
        fun make(
            analytics: Analytics,
            articleDateFormatter: NewsArticleDateFormatting,
            assetAccess: AssetAccess,
            dateFormatters: DateFormatters,
            environment: FunctionEnvironment,
            layoutSpec: LayoutSpecification,
            log: StylingLog,
            scaler: ValueScaler,
            screenLayouter: ScreenLayouter,
            sharedState: SharedState,
            typefaceMetrics: TypefaceMetrics,
            viewInfo: ViewInfo,
            savedArticles: SavedArticles,
            sdkIntegrations: SDKIntegrations,
        ): SizeCalculator {
            val fonts = Fonts.make(layoutSpec)
            // Map plus keeps the right-hand value on a duplicate key, so an item environment name
            // hides a standard name of the same spelling.
            val names = makeStandardNames(
                assetAccess, dateFormatters, fonts, environment, log, layoutSpec, scaler, screenLayouter,
                typefaceMetrics, screenLayouter.backgroundColor,
            ) + itemEnvironmentNames(sharedState, savedArticles, sdkIntegrations)
            val context = DefaultContext(assetAccess, dateFormatters, fonts, scaler, MapNamespace(names), typefaceMetrics)
            // The selector gets a function rather than the context itself, so each call can lay
            // the item's names over the shared context without changing it.
            val selector = LayoutSelector(layoutSpec, log, { context.withOverlayNamespace(it) }, screenLayouter)
            return SizeCalculator(analytics, articleDateFormatter, context, selector, log, screenLayouter, viewInfo)
        }
    }

    /**
     * The order of itemInfos is kept; an item is left out when it is ignored, has no layout, sizes
     * to null or throws. The selector gets EmptyNamespace, so no names are added on top of its
     * own.
     */
    fun displayItems(itemInfos: List<ItemInfo>, layoutModifiers: StylingLayoutModifiers): List<SizedItem> =
        itemInfos.mapNotNull { info ->
            when (val selected = layoutSelector.layout(info, EmptyNamespace)) {
                is SelectedLayout.Ignore -> null
                is SelectedLayout.NotFound -> null.also { log.debug("No layout for item", extraContext = mapOf("item" to info)) }
                is SelectedLayout.Layout -> try {
                    // sizedItem can also give null, for example when the root node's includeIf is
                    // false, and that item is then dropped as well.
                    sizedItem(info, selected.itemLayout, layoutModifiers)
                } catch (e: Exception) {
                    // Only Exception subclasses are caught here; the failing item is logged with
                    // its info and skipped while the rest of the list continues.
                    log.warn("Error laying out item", e, mapOf("item" to info))
                    null
                }
            }
        }

    private fun sizedItem(info: ItemInfo, itemLayout: ItemLayout, modifiers: StylingLayoutModifiers): SizedItem? {
        // Only articles carry article info; for titles and banner ads this is null, which turns
        // off the formatted date, placeholder omission and forced height below.
        val article = (info as? ItemInfo.Article)?.info
        // self starts as the same map used when choosing the layout and is made mutable so the
        // sizing-only names can be added.
        val self = itemSelf(info, screenLayouter).toMutableMap()
        self["assetPackImages"] = assetPackImages
        self["view"] = viewInfo
        article?.let { self["formattedDate"] = articleDateFormatter.formatDate(it.article) }
        // self and analytics lie over the shared context for this item only; for a title or banner
        // ad, analytics.namespace gets null.
        val itemContext = context.withOverlayNamespace(
            MapNamespace(mapOf("self" to self, "analytics" to analytics.namespace(article))),
        )
        // The argument is 1 for an article and 0 for other items; ScreenLayouter turns it into the
        // width the root node gets.
        val width = screenLayouter.availableWidth(if (article != null) 1 else 0)
        // Placeholders are omitted only when the article has an originalIndex and the modifiers
        // ask for that index; every other case gives false.
        val sizer = NodeSizer(itemContext, article?.article?.originalIndex?.let { modifiers.shouldOmitPlaceholder(it) } ?: false)
        // Null unless an article's originalIndex has a forced height in the modifiers.
        val forcedHeight = article?.article?.originalIndex?.let { modifiers.forcedHeight(it) }
        // A root node that is excluded, or whose required text, url or image resolves to null,
        // gives null, and the whole item is dropped.
        val displayItem = sizer.root(itemLayout.content, width, forcedHeight) ?: return null
        // The spec's sticky slot is mapped by name with valueOf, which throws on a name that
        // Sticky.Slot does not have; that exception reaches the catch in displayItems.
        return when (info) {
            is ItemInfo.Article -> SizedItem.Article(
                ArticleItem(info.info, displayItem, itemLayout.sticky?.let { Sticky(Sticky.Slot.valueOf(it.slot.name), it.reserveSpace) }),
            )
            is ItemInfo.Title -> SizedItem.Title(TitleItem(info.info, displayItem))
            is ItemInfo.BannerAd -> SizedItem.BannerAd(BannerAdItem(info.info, displayItem))
        }
    }

    /**
     * Evaluates the nodes of one item.
     */
    private inner class NodeSizer(private val itemContext: EvaluationContext, private val omitPlaceholders: Boolean) {
        /**
         * Pixels per point: text is measured in pixels and divided by this to give points, and
         * point sizes are multiplied by it to give pixels.
         */
        private val scale = viewInfo.scale

        /**
         * The root of an item is always a Styling item, so other nodes get wrapped in one.
         */
        fun root(node: LayoutNode, width: Double, forcedHeight: Double?): DisplayItem.Styling? {
            // shrink is false, so a root text node always takes the full width and is never
            // narrowed to its text.
            val item = size(node, width, shrink = false) ?: return null
            // A non-Styling root is wrapped in a Styling of the same size with a clear background
            // and the item as its only child, giving every item the same top type.
            val styling = item as? DisplayItem.Styling ?: DisplayItem.Styling(
                null, item.size, null, emptyList(), listOf(item), null, null, DisplayColorVariants.clear, null, null,
                0.0, null, null, false, ChildLayout.LINEAR_VERTICAL, 0.0,
            )
            // A forced height replaces only the height: a 320×180 root with forcedHeight 250
            // becomes 320×250, and its children stay as sized.
            return forcedHeight?.let { styling.copy(size = Size(styling.size.width, it)) } ?: styling
        }

        /**
         * Each node's expressions see parent.width as the width offered to that node. For example,
         * a container 300 wide whose padding has a width of 32 gives each child parent.width 268.
         */
        private fun context(parentWidth: Double): EvaluationContext =
            itemContext.withOverlayNamespace(MapNamespace(mapOf("parent" to MapNamespace(mapOf("width" to parentWidth)))))

        /**
         * A missing node or a null result gives null, so callers can fall back with ?:. Any other
         * value goes through forceAsDouble.
         */
        private fun double(node: ExpressionTreeNode?, context: EvaluationContext): Double? =
            node?.let { evaluate(it, context) }?.let { forceAsDouble(it) }

        /**
         * A missing side counts as 0. A missing insets node gives null, and size then uses
         * EdgeInsets.zero.
         */
        private fun insets(node: EdgeInsetsNode?, context: EvaluationContext): EdgeInsets? = node?.let {
            EdgeInsets(
                double(it.top, context) ?: 0.0,
                double(it.left, context) ?: 0.0,
                double(it.bottom, context) ?: 0.0,
                double(it.right, context) ?: 0.0,
            )
        }

        /**
         * Accepts ready display colors, spec color variants, a single Color, or a string that
         * parseColor understands. A string it cannot parse, or a value of any other type, throws
         * BadExpressionType.
         */
        private fun color(node: ExpressionTreeNode?, context: EvaluationContext): DisplayColorVariants? =
            node?.let { expression ->
                when (val value = evaluate(expression, context)) {
                    // A null result gives no color, so the caller's fallback (clear, the
                    // background or none) applies.
                    null -> null
                    is DisplayColorVariants -> value
                    is ColorVariants -> DisplayColorVariants.specColors(value)
                    is Color -> DisplayColorVariants.single(value.asColorInt)
                    is String -> parseColor(value)?.let { DisplayColorVariants.single(it.asColorInt) }
                        ?: throw EvaluationError.BadExpressionType(expression, "Color", value)
                    else -> throw EvaluationError.BadExpressionType(expression, "Color", value::class.toString())
                }
            }

        /**
         * The first kind present wins, in the order container, text, image, rectangle, video. A
         * node with none of them becomes a plain rectangle in its background color. Null means the
         * node is excluded, and a container's mapNotNull then drops it from its children.
         */
        fun size(node: LayoutNode, availableWidth: Double, shrink: Boolean): DisplayItem? {
            val context = context(availableWidth)
            if (!evaluateIncludeIf(node.includeIf, log, context)) return null
            // explicitWidth is kept apart from width because a text node may shrink only when no
            // width was given.
            val explicitWidth = double(node.width, context)
            val width = explicitWidth ?: availableWidth
            val height = double(node.height, context)
            val padding = insets(node.padding, context) ?: EdgeInsets.zero
            val background = color(node.backgroundColor, context) ?: DisplayColorVariants.clear
            // Tap targets are evaluated now with this node's context; targets that evaluate to
            // null are dropped.
            val tapTargets = node.collectTargets().mapNotNull { evaluate(it, context) }
            node.container?.let { container ->
                val innerWidth = width - padding.width
                // Children in a horizontal flow are sized with shrink, so text can narrow to its
                // own width and more children fit on a line.
                val horizontal = container.childLayout == ChildLayout.FLOW_HORIZONTAL
                val children = container.content.mapNotNull { size(it, innerWidth, horizontal) }
                val spacing = double(container.spacing, context) ?: 0.0
                // The child positions are thrown away and only the content height is kept. For
                // example, vertical children 40 and 60 high with spacing 8 give 40 + 8 + 60 = 108.
                val contentHeight = flow(children.map { it.size }, container.childLayout, innerWidth, spacing).second
                // Height is the explicit height, else the content height plus vertical padding;
                // with the 108 above and padding of height 24, that gives 132.
                return DisplayItem.Styling(
                    id = node.id,
                    size = Size(width, height ?: (contentHeight + padding.height)),
                    node = node,
                    tapTargets = tapTargets,
                    children = children,
                    anchor = container.anchor,
                    padding = padding,
                    backgroundColor = background,
                    borderColor = color(container.borderColor, context),
                    borderWidth = double(container.borderWidth, context),
                    cornerRadius = double(container.cornerRadius, context) ?: 0.0,
                    shadow = double(container.shadowRadius, context)?.let { DisplayItem.Styling.Shadow(it) },
                    scrollBackground = color(container.scrollBackground, context),
                    rowScrollEnabled = container.rowScrollEnabled,
                    childLayout = container.childLayout,
                    spacing = spacing,
                )
            }
            // A missing text expression or a null result drops the node; any other value is shown
            // through its toString.
            node.text?.let { text ->
                val string = text.text?.let { evaluate(it, context) }?.toString() ?: return null
                // A missing textStyle evaluates to null and, like any type other than the two
                // accepted ones, throws BadType.
                val style = when (val value = text.textStyle?.let { requireEvaluate(it, context) }) {
                    is DisplayTextStyle -> value
                    is EvaluationNamespaceTextStyleWrapper -> value.textStyle
                    else -> throw EvaluationError.BadType("DisplayTextStyle", value?.let { it::class.toString() } ?: "null")
                }
                // Shrinking needs both the parent's request and the absence of an explicit width.
                return text(node, string, style, width, height, padding, background, tapTargets, shrink && explicitWidth == null)
            }
            // The url comes first. Without one, the placeholder is evaluated and is used both as
            // the content value and as the image field, unless placeholders are omitted.
            node.image?.let { image ->
                var placeholder: Any? = null
                val value = image.url?.let { evaluate(it, context) } ?: run {
                    // Returns from size itself, dropping the image node when there is no url and
                    // placeholders are omitted.
                    if (omitPlaceholders) return null
                    placeholder = image.placeholder?.let { evaluate(it, context) }
                    // A null placeholder leaves value null, so the node is dropped by the ?:
                    // return null below.
                    placeholder
                } ?: return null
                // Metadata is used only when it evaluates to ArticleImageMetadata; any other value
                // counts as none.
                val metadata = image.metadata?.let { evaluate(it, context) } as? ArticleImageMetadata
                // The ratio is the explicit aspectRatio, else the metadata's width over height,
                // else square. Metadata of 1200×800 gives 1.5, so a 300-wide image is 200 high.
                val ratio = double(image.aspectRatio, context)
                    ?: metadata?.let { it.size.width.toDouble() / it.size.height }
                    ?: 1.0
                // A Drawable or URL is used as it is. Anything else is turned into a URL from its
                // string, and the URL constructor throws on a string it cannot parse.
                return DisplayItem.Image(
                    id = node.id,
                    size = Size(width, height ?: (width / ratio)),
                    node = node,
                    tapTargets = tapTargets,
                    image = placeholder,
                    content = when (value) {
                        is Drawable -> DisplayItem.Image.ImageContent.Image(value)
                        is URL -> DisplayItem.Image.ImageContent.URL(value)
                        else -> DisplayItem.Image.ImageContent.URL(URL(value.toString()))
                    },
                    metadata = metadata,
                    mode = image.mode,
                    imageCrop = image.crop,
                    backgroundColor = background,
                )
            }
            // A gradient wins over color. Gradient colors that evaluate to null become clear.
            // Without locations, they are spread evenly: three colors give 0, 0.5 and 1, and a
            // single color gives 0, because the divisor is at least 1. Without a gradient, the
            // fill falls back to the node's background.
            node.rectangle?.let { rectangle ->
                val fill = rectangle.gradient?.let { gradient ->
                    DisplayItem.Rectangle.Background.Gradient(
                        DisplayGradient(
                            startPoint = LayoutPoint.fromGradientPoint(gradient.startPoint),
                            endPoint = LayoutPoint.fromGradientPoint(gradient.endPoint),
                            type = DisplayGradientType.AXIAL,
                            colors = gradient.colors.map { color(it, context) ?: DisplayColorVariants.clear },
                            locations = gradient.locations
                                ?: gradient.colors.indices.map { it / max(1.0, gradient.colors.size - 1.0) },
                        ),
                    )
                } ?: DisplayItem.Rectangle.Background.Color(color(rectangle.color, context) ?: background)
                // With no explicit height, a rectangle is 0 high.
                return DisplayItem.Rectangle(node.id, Size(width, height ?: 0.0), node, tapTargets, fill)
            }
            // A video needs a url that evaluates to non-null. Without an aspect ratio it is 16:9,
            // so 320 wide gives 180 high. loop is true only when it evaluates to the Boolean true.
            node.video?.let { video ->
                val url = video.url?.let { evaluate(it, context) }?.toString() ?: return null
                val ratio = double(video.aspectRatio, context) ?: (16.0 / 9.0)
                return DisplayItem.Video(
                    id = node.id,
                    size = Size(width, height ?: (width / ratio)),
                    node = node,
                    tapTargets = tapTargets,
                    content = DisplayItem.Video.VideoContent.URL(URL(url)),
                    loop = video.loop?.let { evaluate(it, context) } as? Boolean ?: false,
                    fallbackImages = video.fallbackImages?.mapNotNull { data ->
                        when (data) {
                            is DataNode.FallbackImage -> fallbackImage(data, context)
                        }
                    },
                )
            }
            // A node with no content kind still takes space and carries tap targets and its
            // background; with no height it is 0 high.
            return DisplayItem.Rectangle(
                node.id, Size(width, height ?: 0.0), node, tapTargets, DisplayItem.Rectangle.Background.Color(background),
            )
        }

        /**
         * A Drawable image is preferred over a url. With neither, the result is null and the
         * video's mapNotNull leaves that fallback out. blurhash is kept only when it evaluates to
         * a String.
         */
        private fun fallbackImage(data: DataNode.FallbackImage, context: EvaluationContext): DisplayItem.FallbackImage? {
            val blurhash = data.fallbackImage.blurhash?.let { evaluate(it, context) } as? String
            (data.fallbackImage.image?.let { evaluate(it, context) } as? Drawable)?.let {
                return DisplayItem.FallbackImage(DisplayItem.FallbackImage.ImageContent.Image(it), blurhash)
            }
            val url = data.fallbackImage.url?.let { evaluate(it, context) }?.toString() ?: return null
            return DisplayItem.FallbackImage(DisplayItem.FallbackImage.ImageContent.URL(URL(url)), blurhash)
        }

        /**
         * Measures the text in pixels, as the view will draw it, and gives its size in points.
         */
        private fun text(
            node: LayoutNode,
            string: String,
            style: DisplayTextStyle,
            width: Double,
            height: Double?,
            padding: EdgeInsets,
            background: DisplayColorVariants,
            tapTargets: List<Any>,
            shrink: Boolean,
        ): DisplayItem.Text {
            val font = style.font.fontDescriptor
            // The point size is scaled and rounded to whole pixels: 17 pt at scale 2.75 is 46.75,
            // which becomes 47 px.
            val textSizePx = (font.size * scale).roundToInt()
            // Each span covers the whole string, and the inclusive flags make the spans also apply
            // at its ends.
            val spannable = SpannableString(string).apply {
                val flags = Spanned.SPAN_INCLUSIVE_INCLUSIVE
                // The color is picked for the view's current color mode at sizing time.
                setSpan(ForegroundColorSpan(style.colorVariants.color(viewInfo.colorMode)), 0, length, flags)
                setSpan(AbsoluteSizeSpan(textSizePx), 0, length, flags)
                setSpan(TypefaceSpan(font.typeface), 0, length, flags)
                setSpan(AlignmentSpan.Standard(style.alignment.getLayoutAlignment()), 0, length, flags)
            }
            // The paint carries the same typeface and size as the spans, plus letter spacing, so
            // measuring and line breaking both see the drawn text.
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = font.typeface
                textSize = textSizePx.toFloat()
                letterSpacing = (style.letterSpacing ?: 0.0).toFloat()
            }
            // Line spacing is given in points and turned into pixels; the item keeps the pixel
            // value.
            val lineSpacingPx = (style.lineSpacing ?: 0.0) * scale
            val multiplier = style.lineHeightMultiplier ?: 1.0
            // The width of the text on one line, rounded up to whole points, plus horizontal
            // padding. For example, 230.4 px at scale 2 is 115.2, which becomes 116, plus padding
            // of width 16 gives 132.
            val desiredWidth = ceil(Layout.getDesiredWidth(spannable, paint) / scale) + padding.width
            // When shrinking, the narrower wins: the 132 above in a 300 width gives 132, while
            // text wider than 300 stays at 300 and wraps.
            val itemWidth = if (shrink) minOf(width, desiredWidth) else width
            // The break width is the content area in pixels, at least 1, so an item no wider than
            // its padding still builds a layout.
            val layout = StaticLayout.Builder
                .obtain(spannable, 0, spannable.length, paint, max(1, ((itemWidth - padding.width) * scale).toInt()))
                .setLineSpacing(lineSpacingPx.toFloat(), multiplier.toFloat())
                .setIncludePad(true)
                .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL)
                .build()
            // The layout height in pixels is turned back into points, and the style's extra height
            // is added to it.
            val textHeight = layout.height / scale + (style.extraHeight ?: 0.0)
            // The baselines are measured from the top of the text layout, not including padding,
            // and are turned into points.
            return DisplayItem.Text(
                id = node.id,
                size = Size(itemWidth, height ?: (textHeight + padding.height)),
                node = node,
                tapTargets = tapTargets,
                padding = padding,
                textFirstBaseline = layout.getLineBaseline(0) / scale,
                textLastBaseline = layout.getLineBaseline(layout.lineCount - 1) / scale,
                lineSpacing = lineSpacingPx,
                lineHeightMultiplier = multiplier,
                letterSpacing = style.letterSpacing ?: 0.0,
                spannableString = spannable,
                backgroundColor = background,
            )
        }
    }
}

/**
 * The default places of children in a container's content area and the content's height: stacked
 * top to bottom, or left to right in lines that wrap at the width. spacing separates children
 * (and lines).
 */
internal fun flow(sizes: List<Size>, childLayout: ChildLayout, width: Double, spacing: Double): Pair<List<LayoutPoint>, Double> {
    // There is one point per size, in the same order; with no sizes, the height is 0.
    val points = mutableListOf<LayoutPoint>()
    var x = 0.0
    var y = 0.0
    var lineHeight = 0.0
    for (size in sizes) {
        when (childLayout) {
            ChildLayout.LINEAR_VERTICAL -> {
                // Spacing goes before each child except the first: heights 40 and 60 with spacing
                // 8 give points at y 0 and 48.
                if (points.isNotEmpty()) y += spacing
                points.add(LayoutRect.point(0.0, y))
                y += size.height
            }
            ChildLayout.FLOW_HORIZONTAL -> {
                // A line wraps only when it already holds a child and adding spacing plus the
                // child would pass the width, so a child wider than the width still takes a line
                // of its own. For example, width 300, three 120-wide children and spacing 10 give
                // x 0 and 130, and the third at 250 + 10 + 120 = 380 moves to the next line.
                if (x > 0.0 && x + spacing + size.width > width) {
                    y += lineHeight + spacing
                    x = 0.0
                    lineHeight = 0.0
                } else if (x > 0.0) {
                    x += spacing
                }
                points.add(LayoutRect.point(x, y))
                x += size.width
                // A line is as tall as its tallest child, and the next line starts below it plus
                // spacing.
                lineHeight = max(lineHeight, size.height)
            }
        }
    }
    // The horizontal case adds the last line's height, which y does not yet include; in the
    // vertical case y already ends below the last child.
    return points to (if (childLayout == ChildLayout.FLOW_HORIZONTAL) y + lineHeight else y)
}

/**
 * Names that tap targets and conditions of items can use besides the standard ones.
 */
internal fun itemEnvironmentNames(
    sharedState: SharedState,
    savedArticles: SavedArticles,
    sdkIntegrations: SDKIntegrations,
): Map<String, Any?> = mapOf(
    "sharedState" to sharedState,
    savedArticles.name to savedArticles,
    "sdk" to sdkIntegrations,
    "ignoreTap" to IgnoreTap,
)

/**
 * What self holds for an item: the same as for choosing its layout.
 */
internal fun itemSelf(info: ItemInfo, screenLayouter: ScreenLayouter): Map<String, Any?> = when (info) {
    is ItemInfo.Article -> mapOf(
        "article" to EvaluationNamespaceArticleWrapper(info.info.article),
        "articleInfo" to info.info,
        "root" to screenLayouter,
    )
    is ItemInfo.Title -> mapOf("titleInfo" to info.info, "root" to screenLayouter)
    is ItemInfo.BannerAd -> mapOf("titleInfo" to info.info, "root" to screenLayouter)
}
