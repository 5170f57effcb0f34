/*
 * Holds one node of a laid-out tree: its frame, its parent's offset within the article, the
 * display item it draws, and its positioned children. As an EvaluationNamespace, it lets
 * expressions look up a node's coordinates, sizes and baselines by name.
 */
package fi.selbenix.maggio.library.n3k

data class PositionedItem(
    val frame: LayoutRect,
    val parentInArticle: LayoutPoint,
    val displayItem: DisplayItem,
    val children: List<PositionedItem>) : EvaluationNamespace {

    val nodeId: String?
        get() = displayItem.nodeId

    /**
     * Text, image, rectangle and video count as squeezable; styling and spacer do not. The when
     * has no else, so it must cover every DisplayItem case, and a new case has to be added here.
     */
    val isSqueezable: Boolean
        get() =
            when (displayItem) {
                is DisplayItem.Text,
                is DisplayItem.Image,
                is DisplayItem.Rectangle,
                is DisplayItem.Video -> true
                is DisplayItem.Styling,
                DisplayItem.Spacer -> false
            }

    /**
     * Frame names read straight from frame, and minX and minY are aliases of x and y. For text,
     * baseline adds top padding and the first baseline to frame.y, so y 10, padding 4 and baseline
     * 12 give 26; other items fall back to maxY. articleFrame shifts the frame by parentInArticle
     * and gives baselines relative to the item's top. Unknown names return null.
     */
    override fun get(name: String): Any? =
        when (name) {
            "x" -> frame.x
            "y" -> frame.y
            "maxX" -> frame.maxX
            "maxY" -> frame.maxY
            "width" -> frame.width
            "height" -> frame.height
            "midX" -> frame.midX
            "midY" -> frame.midY
            "minX" -> frame.x
            "minY" -> frame.y
            "baseline" -> (displayItem as? DisplayItem.Text)?.let { text ->
                frame.y +
                    text.padding.top +
                    text.textFirstBaseline
            } ?: frame.maxY
            "firstBaseline" -> (displayItem as? DisplayItem.Text)?.let { text ->
                frame.y +
                    text.padding.top +
                    text.textFirstBaseline
            } ?: frame.maxY
            "lastBaseline" -> (displayItem as? DisplayItem.Text)?.let { text ->
                frame.y +
                    text.padding.top +
                    text.textLastBaseline
            } ?: frame.maxY
            "articleFrame" ->
                ArticleRelativePositionedItem(
                    LayoutRect(
                        parentInArticle.x + frame.x,
                        parentInArticle.y + frame.y,
                        frame.width,
                        frame.height
                    ),
                    (displayItem as? DisplayItem.Text)?.let { text ->
                        text.textFirstBaseline +
                            text.padding.top
                    },
                    (displayItem as? DisplayItem.Text)?.let { text ->
                        text.textLastBaseline +
                            text.padding.top
                    }
                )
            else -> null
        }
}
