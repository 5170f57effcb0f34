package fi.selbenix.maggio.library.n3k

/**
 * Registers items with a non-null id; a later item with the same id overwrites an earlier one.
 */
internal fun addDisplayItems(root: DisplayItem, namesMap: MutableMap<String, Any>) {
    when (root) {
        is DisplayItem.Spacer -> {}
        is DisplayItem.Image -> namesMap[root.id ?: return] = root
        is DisplayItem.Rectangle -> namesMap[root.id ?: return] = root
        is DisplayItem.Styling -> {
            // A Styling without an id still has its children registered.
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
    // No-op when "self" is absent or not a MutableMapNamespace; the closure isn't called.
    val selfns = this["self"] as? MutableMapNamespace ?: return
    closure(selfns.values)
}

/**
 * See if the column items have items that should be placed first because of the stickyness.
 */
internal fun pickStickiesFirst(items: List<ColumnPositionedItem>): List<ColumnPositionedItem> {
    // groupBy keeps each group's order, so [s1, n1, s2, n2] becomes [n1, n2, s1, s2].
    val partitions = items.groupBy { item -> if (item.sticky != null) "stickies" else "normal" }
    val stickies = partitions["stickies"] ?: emptyList()
    val normalItems = partitions["normal"] ?: emptyList()
    return normalItems + stickies
}

/**
 * Return the squeezable [PositionedItem] with given id from the list or any of it's children.
 */
internal fun squeezableItem(id: String, items: List<PositionedItem>): PositionedItem? {
    // Depth-first: an item is checked before its children, and the first match wins.
    for (item in items) {
        if (item.isSqueezable && item.nodeId == id) {
            return item
        }
        squeezableItem(id, item.children)?.let { return it }
    }
    return null
}
