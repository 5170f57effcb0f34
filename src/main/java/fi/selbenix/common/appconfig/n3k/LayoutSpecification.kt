package fi.selbenix.common.appconfig.n3k

/**
 * The News3000 layout spec read from the asset pack. dateFormats maps a format name to the
 * formats tried in order (the first whose conditional holds for `date` is used).
 */
data class LayoutSpecification(
    val screenLayouts: List<ScreenLayout> = emptyList(),
    val colors: List<NamedColor> = emptyList(),
    val fonts: List<FontFamily> = emptyList(),
    val textStyles: Map<String, TextStyleValue> = emptyMap(),
    val templates: List<Map<String, Template>> = emptyList(),
    val dateFormats: Map<String, List<ConditionalDateFormat>> = emptyMap(),
    val bindings: List<ConditionalBindings> = emptyList(),
    val ignoreArticles: ExpressionTreeNode? = null,
    val articleLayouts: List<ItemLayout> = emptyList(),
    val titleLayouts: List<ItemLayout> = emptyList(),
    val bannerLayouts: List<ItemLayout> = emptyList(),
    val layoutModifiers: LayoutModifiers = LayoutModifiers(),
) {
    data class NamedColor(
        val name: String,
        val variants: ColorVariants,
    )
}
