/*
 * Positions list items and their inner nodes. position sorts sticky items ahead of normal ones and
 * places the first sticky at column 0, y 0. It then stacks the normal rows, moving y down by each
 * row's tallest frame, and can reserve a spacer for the sticky at the top or bottom. placeItem
 * gives each item a frame, and placeChildren flows the children of Styling containers. A child's x
 * or y expression can override its flowed spot; the expression is evaluated in a namespace that
 * holds self, parent and earlier siblings by id. The helpers register items by id, fill the self
 * namespace, and look up squeezable items.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification

/**
 * Registers every item that has an id under that id; a later item with the same id overwrites an
 * earlier one. Spacers are never registered.
 */
internal fun addDisplayItems(root: DisplayItem, namesMap: MutableMap<String, Any>) {
    when (root) {
        is DisplayItem.Spacer -> {}
        is DisplayItem.Image -> namesMap[root.id ?: return] = root
        is DisplayItem.Rectangle -> namesMap[root.id ?: return] = root
        is DisplayItem.Styling -> {
            // Unlike the leaf cases, a Styling without an id still recurses into its children.
            root.id?.let { namesMap[it] = root }
            root.children.forEach { addDisplayItems(it, namesMap) }
        }
        is DisplayItem.Text -> namesMap[root.id ?: return] = root
        is DisplayItem.Video -> namesMap[root.id ?: return] = root
    }
}

/**
 * Set the size and location of the current container within the [EvaluationNamespace] so its
 * descendants might use it for calculations
 */
internal fun <NS : EvaluationNamespaceWritable> NS.addToSelf(size: Size, origin: LayoutPoint, parentInArticle: LayoutPoint) {
    // translateX/Y come from the container's origin in the item, so descendants can relate their
    // own coordinates to it.
    modifySelf { selfns ->
        selfns["height"] = size.height
        selfns["width"] = size.width
        selfns["defaultX"] = origin.x
        selfns["defaultY"] = origin.y
        selfns["translateX"] = parentInArticle.makeTranslateX()
        selfns["translateY"] = parentInArticle.makeTranslateY()
    }
}

/**
 * Make changes to the current container namespace within the [EvaluationNamespace] so its
 * descendants might use it for calculations
 */
internal fun <NS : EvaluationNamespaceWritable> NS.modifySelf(closure: (MutableMap<String, Any?>) -> Unit) {
    // If "self" is missing or is not a MutableMapNamespace, the closure is silently not run.
    val selfns = this["self"] as? MutableMapNamespace ?: return
    closure(selfns.getValues())
}

/**
 * See if the column items have items that should be placed first because of the stickyness.
 */
internal fun pickStickiesFirst(items: List<ColumnPositionedItem>): List<ColumnPositionedItem> {
    // groupBy keeps each group's order, so [s1, n1, s2, n2] becomes [s1, s2, n1, n2].
    val partitions = items.groupBy { item -> if (item.sticky != null) "stickies" else "normal" }
    // Either group is absent when no item falls into it, hence the empty fallbacks.
    val stickies = partitions["stickies"] ?: emptyList()
    val normalItems = partitions["normal"] ?: emptyList()
    return stickies + normalItems
}

/**
 * Return the squeezable [PositionedItem] with given id from the list or any of it's children.
 */
internal fun squeezableItem(id: String, items: List<PositionedItem>): PositionedItem? {
    for (item in items) {
        // The search is depth-first pre-order: an item is checked before its children, and the
        // first match wins.
        if (item.isSqueezable && item.nodeId == id) {
            return item
        }
        squeezableItem(id, item.children)?.let { return it }
    }
    return null
}

/**
 * Places column-positioned items on the list, row after row, and the nodes of each item inside it:
 * a node goes where its container's child layout puts it unless its x / y expression says
 * otherwise. Frames of items are in list coordinates, frames of nodes relative to their parent.
 */
class PlacementCalculator(
    private val analytics: Analytics,
    private val assetAccess: AssetAccess,
    private val dateFormatters: DateFormatters,
    private val environment: FunctionEnvironment,
    private val layoutSpec: LayoutSpecification,
    private val log: StylingLog,
    private val placeCalc: () -> EvaluationContext,
    private val rounder: (Double) -> Double,
    private val scaler: ValueScaler,
    private val screenLayouter: ScreenLayouter,
    private val sdkIntegrations: SDKIntegrations,
    private val sharedState: SharedState,
    private val typefaceMetrics: TypefaceMetrics,
) {
    /**
     * On duplicate keys the later maps win, so sharedState and sdk override any macros, bindings
     * or standard functions with the same name.
     */
    private val baseNames: Map<String, Any?> = makeStandardFunctionsMap(environment) +
        screenLayouter.bindings.values +
        Templates(layoutSpec).macros +
        mapOf("sharedState" to sharedState, "sdk" to sdkIntegrations)

    fun position(items: List<ColumnPositionedItem>): PlacementOutput {
        val rows = mutableListOf<List<ListPositionedItem>>()
        val (stickies, normalItems) = pickStickiesFirst(items).partition { it.sticky != null }
        // Only the first sticky is placed, at column 0's origin x and y 0; any other stickies are
        // left out of the output.
        val stickyItem = stickies.firstOrNull()?.let { placeItem(it, screenLayouter.originX(0), 0.0, true) }
        // Space is reserved only when the first sticky asks for it.
        val reserved = stickies.firstOrNull()?.sticky?.takeIf { it.reserveSpace }
        var y = screenLayouter.origin.y
        fun reserveSpace() {
            // This runs only when reserved is non-null, which needs a sticky, so stickyItem is
            // set.
            val frame = stickyItem!!.positionedItem.frame
            val space = PositionedItem(LayoutRect(frame.x, y, frame.width, frame.height), LayoutPoint.zero, DisplayItem.Spacer, emptyList())
            rows.add(listOf(ListPositionedItem.EmptyVerticalSpace(PositionedEmptyVerticalSpace(space))))
            y += frame.height
        }
        // A TOP reservation pushes every row down by the sticky's height; with an origin y of 0
        // and a sticky 50 high, the first row starts at 50.
        if (reserved?.slot == Sticky.Slot.TOP) reserveSpace()
        val separator = screenLayouter.columns?.separator ?: 0.0
        // Rows are taken in the order their row value first appears, not sorted by number.
        normalItems.groupBy { it.row }.values.forEach { rowItems ->
            var nextX: Double? = null
            val row = rowItems.mapIndexed { index, item ->
                val x = nextX?.takeIf { item.item.isInsideCarousel }?.let { it + separator } ?: screenLayouter.originX(item.column)
                placeItem(item, x, y, index == 0).also { nextX = it.positionedItem.frame.maxX }
            }
            // The next row starts at this row's lowest bottom; frames ending at 120 and 180 give y
            // 180. groupBy groups are never empty, so maxOf always has values.
            y = row.maxOf { it.positionedItem.frame.maxY }
            rows.add(row)
        }
        // A BOTTOM reservation adds the spacer after the last row.
        if (reserved?.slot == Sticky.Slot.BOTTOM) reserveSpace()
        return PlacementOutput(rows, stickyItem)
    }

    private fun placeItem(item: ColumnPositionedItem, x: Double, y: Double, startsNewRow: Boolean): ListPositionedItem {
        val display = item.displayItem
        // Only x and y are rounded; the size comes straight from the display item.
        val frame = LayoutRect(rounder(x), rounder(y), display.size.width, display.size.height)
        val info = when (val sized = item.item) {
            is SizedItem.Article -> ItemInfo.Article(sized.item.articleInfo)
            is SizedItem.Title -> ItemInfo.Title(sized.item.titleInfo)
            is SizedItem.BannerAd -> ItemInfo.BannerAd(sized.item.bannerAdInfo)
        }
        // The item frame is in list coordinates, while its nodes start from LayoutPoint.zero and
        // are relative to the item.
        val positioned = PositionedItem(
            frame,
            LayoutPoint.zero,
            display,
            placeChildren(display, LayoutPoint.zero, MapNamespace(baseNames), itemSelf(info, screenLayouter)),
        )
        return when (val sized = item.item) {
            is SizedItem.Article -> ListPositionedItem.Article(PositionedArticle(sized.item, positioned, startsNewRow, item.sticky))
            is SizedItem.Title -> ListPositionedItem.SectionTitle(PositionedSectionTitle(sized.item, positioned))
            is SizedItem.BannerAd -> ListPositionedItem.BannerAd(PositionedBannerAd(sized.item, positioned))
        }
    }

    /**
     * containerInArticle is the container's origin in the coordinates of the whole item.
     */
    private fun placeChildren(
        container: DisplayItem,
        containerInArticle: LayoutPoint,
        itemNamespace: EvaluationNamespace,
        itemSelf: Map<String, Any?>,
    ): List<PositionedItem> {
        // Only Styling containers have children; every other item is a leaf.
        val styling = container as? DisplayItem.Styling ?: return emptyList()
        val padding = styling.padding ?: EdgeInsets.zero
        // The width passed to flow excludes padding, so the flowed points are inside the content
        // box and padding is added back below; flow's second result is unused.
        val (points, _) = flow(styling.children.map { it.size }, styling.childLayout, styling.size.width - padding.width, styling.spacing)
        // Siblings are added here by id as they are placed, so an expression can refer to earlier
        // siblings but not to later ones.
        val placed = mutableMapOf<String, Any?>()
        val parent = MapNamespace(mapOf("width" to styling.size.width, "height" to styling.size.height))
        return styling.children.zip(points).map { (child, point) ->
            val default = LayoutRect.point(padding.left + point.x, padding.top + point.y)
            val namespace = SplitNamespace(
                itemNamespace,
                placed + mapOf("self" to MutableMapNamespace(itemSelf.toMutableMap()), "parent" to parent),
            )
            namespace.addToSelf(child.size, default, containerInArticle)
            val context = placeCalc().withOverlayNamespace(namespace)
            // A missing expression, or one that fails to evaluate, falls back to the flowed
            // default; failures are logged with the node.
            fun coordinate(node: ExpressionTreeNode?, fallback: Double): Double = node?.let {
                try {
                    forceAsDouble(requireEvaluate(it, context))
                } catch (e: Exception) {
                    log.warn("Error evaluating node position", e, mapOf("node" to child.node))
                    null
                }
            } ?: fallback
            // Only the position is rounded; the frame keeps the child's measured size.
            val frame = LayoutRect(
                rounder(coordinate(child.node?.x, default.x)),
                rounder(coordinate(child.node?.y, default.y)),
                child.size.width,
                child.size.height,
            )
            // Grandchildren receive the child's origin in item coordinates, found by moving
            // containerInArticle by the child's offset.
            val children = placeChildren(child, containerInArticle.moving(frame.x, frame.y), itemNamespace, itemSelf)
            // A child is registered only after its whole subtree is placed.
            PositionedItem(frame, containerInArticle, child, children).also { positioned ->
                child.id?.let { placed[it] = positioned }
            }
        }
    }
}
