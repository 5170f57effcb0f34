/*
 * Chooses the first screen layout whose conditional evaluates true, then builds a namespace for
 * evaluating the rest of the layout. That namespace holds self, the spec colors, standard
 * functions, macros, the text-size multiplier and finally the bindings. Columns and background
 * colour are evaluated against it, and the results go into a ScreenLayouter. The instance then
 * acts as an evaluation namespace in its own right. It derives bounds, column origins, content
 * widths and the column count from the view and the evaluated columns. It also picks a small-group
 * reordering rule on demand.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.LayoutModifiers
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.ScreenLayout
import fi.selbenix.common.appconfig.n3k.ScreenLayoutContentNode
import kotlin.math.ceil
import kotlin.math.floor

public class ScreenLayouter(public val assetAccess: AssetAccess,
                            public val bindings: Bindings,
                            public val columns: Columns?,
                            public val dateFormatters: DateFormatters,
                            public val functionEnvironment: FunctionEnvironment,
                            public val layoutSpec: LayoutSpecification,
                            public val scaler: ValueScaler,
                            public val screenLayout: ScreenLayoutContentNode,
                            public val typefaceMetrics: TypefaceMetrics,
                            public val viewInfo: ViewInfo,
                            public val backgroundColor: DisplayColorVariants?) : EvaluationNamespace
{
    public companion object
    {
        // Returns null when no screen layout's conditional holds. A conditional that throws is
        // logged and treated as false, so evaluation moves on to the next layout.
        public fun make(assetAccess: AssetAccess,
                        dateFormatters: DateFormatters,
                        functionEnvironment: FunctionEnvironment,
                        layoutSpec: LayoutSpecification,
                        log: StylingLog,
                        sectionInfo: FeedSectionInfo,
                        viewInfo: ViewInfo,
                        textScale: Double,
                        typefaceMetrics: TypefaceMetrics): ScreenLayouter?
        {
            val scaler = ValueScaler(screenScale = viewInfo.scale,
                                     textScale = textScale)
            // Layout selection uses no fonts and an empty base namespace. Each conditional only
            // sees self.view and the standard functions overlaid on it.
            val pureContext = DefaultContext(assetAccess = assetAccess,
                                             dateFormatters = dateFormatters,
                                             fonts = Fonts(emptyList()),
                                             scaler = scaler,
                                             namespace = MapNamespace(),
                                             typefaceMetrics = typefaceMetrics)
            val layout = layoutSpec.screenLayouts.firstOrNull { conditionalDescription ->
                evaluateScreenLayoutConditional(conditional = conditionalDescription.conditional,
                                                functionEnvironment = functionEnvironment,
                                                viewInfo = viewInfo,
                                                log = log,
                                                makeContext = { pureContext.withOverlayNamespace(it) })
            } ?: return null

            val imageLoader = EvaluationNamespaceAssetImageLoader(assetAccess, scaler)

            val rootWidth = layout.content.rootWidth
            // self.rootWidth falls back to the view width when the layout sets none. Unlike
            // bounds, a zero or negative rootWidth is passed through here unchanged.
            val names: MutableMap<String, Any?> = mutableMapOf(
                    "self" to mutableMapOf(
                    "rootWidth" to (rootWidth ?: viewInfo.bounds.width),
                    "assetPackImages" to imageLoader,
                    "section" to sectionInfo,
                    "view" to viewInfo))
            // Later putAll calls overwrite earlier keys. Standard functions therefore shadow
            // colour names, macros shadow both, and the text-size multiplier is set last.
            names.putAll(makeNamespaceMapWithStringListToAny(
                    layoutSpec.colors.map { it.name to DisplayColorVariants.specColors(it.variants) }
                                     .toMap()))
            names.putAll(makeStandardFunctionsMap(functionEnvironment))
            names.putAll(Templates(layoutSpec).macros)
            names[Fonts.TEXT_SIZE_MULTIPLIER_NAME] = textScale

            val baseContext = DefaultContext(assetAccess = assetAccess,
                                             dateFormatters = dateFormatters,
                                             fonts = Fonts.make(layoutSpec),
                                             scaler = scaler,
                                             namespace = MapNamespace(names),
                                             typefaceMetrics = typefaceMetrics)
            // Bindings are evaluated against the namespace built so far. Their values are then
            // added to names, so they override any earlier entry with the same key.
            val bindings = Bindings.tryWithSpec(spec = layoutSpec,
                                                log = log,
                                                context = baseContext)
            names.putAll(bindings.values)

            // Columns and background colour are evaluated in this overlay, so they can refer to
            // binding values.
            val evaluationContext = baseContext.withOverlayNamespace(MapNamespace(names))
            val columns = makeColumns(layout = layout,
                                      log = log,
                                      context = evaluationContext)
            val backgroundColor = makeBackgroundColor(layout = layout,
                                                      log = log,
                                                      context = evaluationContext)

            return ScreenLayouter(assetAccess,
                                  bindings,
                                  columns,
                                  dateFormatters,
                                  functionEnvironment,
                                  layoutSpec,
                                  scaler,
                                  layout.content,
                                  typefaceMetrics,
                                  viewInfo,
                                  backgroundColor)
        }

        private fun evaluateScreenLayoutConditional(
            conditional: ExpressionTreeNode,
            functionEnvironment: FunctionEnvironment,
            viewInfo: ViewInfo,
            log: StylingLog,
            makeContext: (namespaces: MapNamespace) -> EvaluationContext
        ): Boolean {
            val namespaces = mutableMapOf<String, Any?>("self" to mapOf("view" to viewInfo))
            namespaces.putAll(makeStandardFunctions(functionEnvironment).values)
            val context = makeContext(MapNamespace(namespaces))
            return try {
                evaluateConditional(conditional, context)
            } catch (error: Throwable) {
                log.warn("Error evaluating screen layout conditional", error)
                false
            }
        }

        private fun makeColumns(layout: ScreenLayout, log: StylingLog, context: EvaluationContext): Columns? {
            return layout.content.columns?.let {
                // A null result becomes 0.0, so a width, separator or sides that evaluates to
                // nothing counts as zero instead of failing.
                fun evaluateColumn(expr: ExpressionTreeNode) = evaluate(expr, context)?.forceAsDouble() ?: 0.0
                try {
                    Columns(
                        width = evaluateColumn(it.width),
                        separator = evaluateColumn(it.separator),
                        sides = evaluateColumn(it.sides)
                    )
                } catch (e: Throwable) {
                    log.warn("Failed to evaluate columns for screen layout", e, mapOf("screenLayout.content" to layout.content))
                    null
                }
            }
        }

        // Rounds the magnitude of a value up to a multiple of 1 / scale, keeping its sign.
        internal fun makeRound(scale: Double): (Double) -> Double {
            // A zero scale would make invScale infinite, so it is rejected with
            // IllegalArgumentException.
            require(scale != 0.0)
            val invScale = 1.0 / scale
            return { x ->
                val orig = x
                val sx = if (orig > 0) {
                    1.0
                } else {
                    -1.0
                }
                // Example with scale 2: invScale is 0.5. Then 1.2 becomes ceil(2.4) * 0.5 = 1.5,
                // and -1.2 becomes 1.5 * -1 = -1.5. Zero takes sx = -1 and comes out as -0.0.
                kotlin.math.ceil((sx * orig) / invScale) * invScale * sx
            }
        }

        // Caps the column span in availableWidth and the indexes originX positions individually;
        // numberOfColumns itself is not capped.
        private const val MAX_COLUMNS = 2

        private fun makeBackgroundColor(layout: ScreenLayout,
                                        log: StylingLog,
                                        context: EvaluationContext): DisplayColorVariants?
        {
            // A layout without a backgroundColor expression yields null with no warning.
            val expr = layout.content.backgroundColor ?: return null

            return try {
                evaluate(expr, context)?.let { value ->
                    if (value is DisplayColorVariants) {
                        return@let value
                    } else {
                        null.also {
                            log.warn(/* message */ "Expected a DisplayColorVariants value as background color, found $value")
                        }
                    }
                }
            } catch (e: Exception) {
                log.warn(/* message */ "Failed to evaluate background color for screen layout",
                         /* error   */ e,
                         /* data    */ mapOf("screenLayout.content" to layout.content))
                null
            }
        }
    }

    // contentAreaWidth passes the full column count, which availableWidth then caps at
    // MAX_COLUMNS.
    override fun get(name: String): Any? = when (name) {
        "columnCount" -> numberOfColumns
        "contentAreaWidth" -> availableWidth(numberOfColumns)
        "width" -> viewInfo.bounds.width
        else -> null
    }

    public val bounds: LayoutRect
        get() {
            val bounds = viewInfo.bounds
            // only a positive root width narrows and centers the layout
            return screenLayout.rootWidth?.takeIf { it > 0.0 }?.let { rootWidth ->
                val trimmedWidth = bounds.width - rootWidth
                // Example: a view width of 1000 with rootWidth 600 gives trimmedWidth 400, so x is
                // 200 and width is 600. A rootWidth wider than the view makes x negative. bounds.x
                // is not added to x.
                LayoutRect(
                        x = trimmedWidth / 2,
                        y = bounds.y,
                        width = bounds.width - trimmedWidth,
                        height = bounds.height)
            } ?: bounds
        }

    public val origin: LayoutPoint
        get() {
            val bounds = this.bounds
            val columns = this@ScreenLayouter.columns
            // With columns, x comes from columns.sides alone and ignores the centring offset that
            // bounds applies.
            return if (columns != null) {
                LayoutRect.point(columns.sides, bounds.y)
            } else {
                bounds.origin
            }
        }

    public fun originX(columnIndex: Int): Double
    {
        // Indexes at or beyond MAX_COLUMNS, and layouts without columns, fall back to origin.x.
        if (columnIndex >= MAX_COLUMNS) return origin.x

        val columns = this@ScreenLayouter.columns ?: return origin.x

        // Example: sides 16, width 300 and separator 20 put index 0 at 16 and index 1 at 16 + 300
        // + 20 = 336.
        return columns.sides +
               columns.width      * columnIndex +
               columns.separator  * columnIndex
    }

    public fun availableWidth(columnSpan: Int): Double
    {
        val columns = this@ScreenLayouter.columns ?: return bounds.width
        // A span of zero or less means all columns, and the result is capped at MAX_COLUMNS.
        // Example: width 300, separator 20 and span 0 with three columns gives 2 columns, so 300 *
        // 2 + 20 = 620.
        val columns_ = minOf(if (columnSpan > 0) columnSpan else numberOfColumns, MAX_COLUMNS)
        return columns.width * columns_ +
               columns.separator * (columns_ - 1)
    }

    public val numberOfColumns: Int
        get() {
            val columns = this@ScreenLayouter.columns ?: return 1
            // Column widths below 0.0001 count as a single column.
            if (columns.width < 0.0001) {
                return 1
            } else {
                // The space left after both sides and one column is divided by the whole-number
                // step of one column plus separator, giving the extra columns. Example: bounds
                // width 1000, sides 16, width 300 and separator 20 give w = 668 and a step of 320.
                // Then floor(668 / 320) + 1 = 3.
                val w = ceil(bounds.width - columns.sides * 2 - columns.width)
                val s = columns.separator
                return floor(w / floor(columns.width + s)).toInt() + 1
            }
        }

    public val smallGroupItemReordering: LayoutModifiers.SmallGroupItemReordering.Rule?
        get() {
            val layoutModifiers = layoutSpec.layoutModifiers
            val reordering = layoutModifiers.reorderSmallGroupItems ?: return null
            // As in make, rootWidth falls back to the view width, and a non-positive value is
            // passed through.
            val rootWidth = screenLayout.rootWidth ?: viewInfo.bounds.width

            val namespace: MutableMap<String, Any?> = mutableMapOf("self" to mapOf("rootWidth" to rootWidth,
                                                                                   "view" to viewInfo,
                                                                                   "columnCount" to numberOfColumns))
            namespace.putAll(makeStandardFunctionsMap(functionEnvironment))
            namespace.putAll(bindings.values)
            val context = DefaultContext(assetAccess = assetAccess,
                                         dateFormatters = dateFormatters,
                                         fonts = Fonts.make(layoutSpec),
                                         scaler = scaler,
                                         namespace = MapNamespace(namespace),
                                         typefaceMetrics = typefaceMetrics)

            return reordering.rules.firstOrNull { conditionalDescription ->
                evaluateConditional(conditional = conditionalDescription.condition,
                                    context = context)
            }?.rule
        }

    // Uses the view's scale. With scale 3, for instance, magnitudes round up to multiples of 1/3
    // and keep their sign.
    public fun makeRounder() = makeRound(viewInfo.scale)
}
