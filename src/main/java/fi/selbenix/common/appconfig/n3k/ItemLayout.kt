package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

/**
 * The layout of an article, title or banner: used for the item when its conditional holds (with
 * self.article / self.articleInfo / self.titleInfo and self.root in scope). A sticky item stays
 * at the top or bottom of the list; with reserveSpace the list keeps an empty space of its height.
 */
data class ItemLayout(
    val conditional: ExpressionTreeNode,
    val content: LayoutNode,
    val sticky: Sticky? = null,
) {
    data class Sticky(
        val slot: Slot = Slot.TOP,
        val reserveSpace: Boolean = false,
    )

    enum class Slot {
        @SerializedName("top")
        TOP,

        @SerializedName("bottom")
        BOTTOM,
    }
}
