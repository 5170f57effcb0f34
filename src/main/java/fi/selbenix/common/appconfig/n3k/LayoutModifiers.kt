package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

/**
 * Spec-wide adjustments of the laid-out list.
 */
data class LayoutModifiers(
    val removeAdjacentPlaceholderImages: AdjacentPlaceholderImageRemoval? = null,
    val forceUniformHeightInCarousel: Boolean = false,
    val forceUniformHeight: List<ForceUniformHeight> = emptyList(),
    val reorderSmallGroupItems: SmallGroupItemReordering? = null,
) {
    /**
     * Rows where every item shows a placeholder for one of the image ids lose those placeholders.
     */
    data class AdjacentPlaceholderImageRemoval(
        val id: List<String> = emptyList(),
    )

    /**
     * Articles sharing a row get the height of the tallest one, for rows of this list layout
     * style (and, with requireCollection, only inside a collection).
     */
    data class ForceUniformHeight(
        val listLayoutStyle: String? = null,
        val requireCollection: Boolean = false,
    )

    data class SmallGroupItemReordering(
        val rules: List<ConditionalRule> = emptyList(),
    ) {
        data class ConditionalRule(
            val condition: ExpressionTreeNode,
            val rule: Rule,
        )

        enum class Rule {
            @SerializedName("flowTwoColumns")
            FLOW_TWO_COLUMNS,
        }
    }
}
