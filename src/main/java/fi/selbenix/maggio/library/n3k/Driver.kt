package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutModifiers
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem

class Driver(
    val columnCalc: ColumnPositionCalculator,
    val log: StylingLog,
    val placementCalculator: PlacementCalculator,
    val screenLayouter: ScreenLayouter,
    val sharedState: SharedState,
    val sizeCalculator: SizeCalculator
) {

    /**
     * Recomputed from the shared state on every read, so it reflects keys accessed by the most
     * recent layout.
     */
    val accessedStateKeys: Set<String> get() = sharedState.getAccessedKeys()

    fun process(items: List<NewsItem>, layoutSpec: LayoutSpecification): PlacementOutput {
        return process(itemInfos(items, screenLayouter), layoutSpec, layoutModifiers = StylingLayoutModifiers.empty)
    }

    // Lays out the items; when the result calls for extra modifiers, lays them out again with those added.
    private fun process(
        itemInfos: List<ItemInfo>,
        layoutSpec: LayoutSpecification,
        layoutModifiers: StylingLayoutModifiers = StylingLayoutModifiers.empty,
    ): PlacementOutput {
        val sizedItems = sizeCalculator.displayItems(itemInfos, layoutModifiers)
        val columnPositioned = columnCalc.position(sizedItems)

        val removeAdjacentPlaceholderImages = layoutSpec.layoutModifiers.removeAdjacentPlaceholderImages
        // The containsOmitPlaceholder check keeps this step from running again once omit modifiers
        // are in place, which bounds the recursion.
        if (removeAdjacentPlaceholderImages != null && !layoutModifiers.containsOmitPlaceholder) {
            val omitModifiers = makeOmitAdjacentModifiers(removeAdjacentPlaceholderImages, columnPositioned)

            if (omitModifiers.isNotEmpty()) {
                // The pass is restarted from the original item infos, so sizing and column
                // positions are recomputed with the omissions applied.
                return process(itemInfos, layoutSpec, layoutModifiers.adding(omitModifiers))
            }
        }

        val output = placementCalculator.position(columnPositioned)

        // The containsForceHeight check ends the recursion once force-height modifiers have been
        // added.
        if (!layoutModifiers.containsForceHeight) {
            val carouselForceHeightModifiers = if (layoutSpec.layoutModifiers.forceUniformHeightInCarousel) {
                makeForceHeightModifiers(output.rows.findCarousels())
            } else {
                emptyList()
            }

            // A row is included only if its first article has the option's layout style and, when
            // the option requires a collection, a collection title. Rows with no articles never
            // match.
            val forceHeightModifiers = layoutSpec.layoutModifiers.forceUniformHeight
                .map { option ->
                    output.rows
                        .map { row -> row.mapNotNull { item -> item.article }.toMutableList() }
                        .filter { row ->
                            row.firstOrNull()?.articleItem?.articleInfo?.article?.let { article ->
                                article.layoutStyle == option.listLayoutStyle &&
                                    (!option.requireCollection || article.collectionTitle != null)
                            } ?: false
                        }
                }
                .flatMap { makeForceHeightModifiers(it) } +
                carouselForceHeightModifiers

            if (forceHeightModifiers.isNotEmpty()) {
                // New force-height modifiers go before the existing ones, so modifiers from an
                // earlier omit pass are kept.
                return process(
                    itemInfos,
                    layoutSpec,
                    StylingLayoutModifiers(forceHeightModifiers + layoutModifiers.modifiers),
                )
            }
        }

        return output
    }
}
